/*
 * Configures a Hibernate SessionFactory from settings supplied through setters and hands out
 * sessions with a transaction already begun. configure must run, with path set, before getSession.
 */
package zenvizo.process.bi;

import java.io.File;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;

public class Hibernate {
	String jndi;
	String[] path;
	String dialect;
	private SessionFactory sessionFactory;

	public void setJndi(String val) {
		jndi = val;
	}

	public void setPath(String[] val) {
		path = val;
	}

	public void setDialect(String val) {
		dialect = val;
	}

	public void configure() throws Exception {
		// Without mapping directories, configure returns early and leaves sessionFactory null.
		if (path == null) {
			return;
		}

		Configuration cfg = new Configuration();
		cfg.setProperty("hibernate.show_sql", "true");
		cfg.setProperty("hibernate.dialect", dialect);
		// The datasource is looked up under java:comp/env/jdbc/ followed by the jndi name.
		cfg.setProperty("hibernate.connection.datasource",
				"java:comp/env/jdbc/" + jndi);

		for (int i = 0; i < path.length; i++) {
			cfg.addDirectory(new File(path[i]));
		}
		
		sessionFactory = cfg.buildSessionFactory();
	}

	public Session getSession() {
		Session session = sessionFactory.openSession();
		session.beginTransaction();
		return session;
	}
}
