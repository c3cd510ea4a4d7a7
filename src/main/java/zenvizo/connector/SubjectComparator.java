package zenvizo.connector;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Helper class to compare subjects, in a privileged way.
 */
class SubjectComparator
	implements PrivilegedAction
{
	Subject sub1;
	Subject sub2;

	SubjectComparator(Subject s1, Subject s2)
	{
		sub1 = s1;
		sub2 = s2;
	}

	public Object run()
	{
		return new Boolean( (sub1 == null)? (sub2 == null): sub1.equals(sub2));
	}
}
