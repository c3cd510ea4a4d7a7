package zenvizo.cadapter.acp;

import java.util.Properties;

/**
 * The ACP state of a gateway call, as a gateway bean gives it to the ACP
 * gateway of the server: the kind of the answer sent now ("current") and
 * what the service expects after it ("next").
 */
public class State
{
	public static Properties create(int current, int next)
	{
		Properties p = new Properties();
		p.setProperty("current", Integer.toString(current));
		p.setProperty("next", Integer.toString(next));
		return p;
	}
}
