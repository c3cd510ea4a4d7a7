/*
 * Models an ordered list of process activities and walks the tree those activities form, with the
 * children held in the activity array. Recursive collectors add receives, user-work entries,
 * expirable items, transforms, invokes, scopes, fault names and alerts to lists the caller
 * supplies. sort, getMaxSequence and setParent keep the children ordered, numbered and linked to
 * their parents. Many walkers first climb the parent chain to the enclosing Process, so setParent
 * must link the tree before they run. generate emits Java source for an execSequence method, then
 * each child's method, while current marks the child that getNextActivity reads.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import zenvizo.util.ClassVersion;

/**
 * Each child occupies one slot of activity, and its position there is the order in which the
 * generated code calls it. The fields marked transient are excluded from Java serialization.
 * Because of that, only the activity array and the inherited state are kept when an instance is
 * serialized.
 */
@ClassVersion (
	date="09/04/2009",
	reason="getExpirable()i, getReceive() bug for Pick branches"
)
public class Sequence extends Activity  {
    // Holds the children in running order. A null array means there are no children, and every
    // walker tests for null before it loops. The element slots are read without a null check in
    // getMaxSequence, getAlerts and hasAlert, so a slot must hold an activity there.
    Activity[] activity;
    public transient Activity firstReceive;
    public transient Activity firstUserWork;
    public transient Transform[] transform;
    public transient Invoke[] invoke;
    // These fields are separate from getMinSequence and getMaxSequence. Those methods work out
    // their values from sequence numbers on every call and never read these fields.
    public transient int minSequence;
    public transient int maxSequence;
    // Index of the child whose code generate is currently emitting. getNextActivity reads this
    // index to find the following sibling. The value matches the child being emitted only while
    // generate's second loop runs. After the loop it equals the number of children.
    public transient int current;

    // Replaces the children but does not re-link them to this sequence. Call setParent afterwards
    // so that the parent climbs in getUserWork, getFaultsName and the other walkers can reach the
    // Process.
    public void setActivity (Activity[] activity) {
        this.activity=activity;
    }

    // Returns the live array, not a copy. sort swaps in a new array, so a caller still holding an
    // earlier array keeps the old order.
    public Activity[] getActivity() {
        return activity;
    }

    // Searches depth first for the activity that starts a new process instance. It returns the
    // first Receive or Pick whose createInstance flag is set, and null when none is found.
    public Activity getFirstReceive() {
        // A sequence with no children has no starting activity.
        if (activity == null)
            return null;
        for (int i = 0; i < activity.length; i++) {
            // A Receive without createInstance does not end the search. The loop keeps going with
            // the next sibling.
            if (activity[i] instanceof Receive) {
                if (((Receive) activity[i]).getCreateInstance())
                    return activity[i];
            } else if (activity[i] instanceof Pick) {
                if (((Pick) activity[i]).getCreateInstance())
                    return activity[i];
            } else if (activity[i] instanceof Sequence) {
                // A nested sequence is searched completely before the next sibling is looked at. A
                // starting receive deep inside an earlier child therefore wins over a later,
                // shallower one.
                Activity rcv = ((Sequence) activity[i]).getFirstReceive();
                if (rcv != null)
                    return rcv;
            } else if (activity[i] instanceof Scope) {
                // Only the scope's main sequence is searched. The scope's handlers are not
                // searched.
                Sequence seq = ((Scope) activity[i]).getSequence();
                if (seq != null) {
                    Activity rcv = seq.getFirstReceive();
                    if (rcv != null)
                        return rcv;
                }
            }
        }
        // Only Receive, Pick, Sequence and Scope children are examined. A starting receive placed
        // inside a Flow, While, If, Switch or a Pick branch is not found, and the result is null.
        return null;
    }

    // Appends every Receive and Pick found anywhere beneath this sequence to lst, in document
    // order, whatever their createInstance flag. For example, [Receive a, Pick p whose onMessage
    // sequence holds Receive b, While w whose body holds Receive c] yields a, p, b, c. The list is
    // not cleared first, so repeated calls accumulate entries.
    public void getReceive(List lst) {
        if (activity == null)
            return;
        for (int i = 0; i < activity.length; i++) {
            if (activity[i] instanceof Receive) {
                // Unlike getFirstReceive, there is no createInstance check here. Every Receive is
                // collected.
                lst.add(activity[i]);
            } else if (activity[i] instanceof Pick) {
                // The Pick itself is added before any receives in its branches, so it always comes
                // ahead of its nested entries in the list.
                lst.add(activity[i]);
                OnMessage[] om = ((Pick) activity[i]).getOnMessage();
                // The null test sits in the loop condition, so a Pick with no onMessage branches
                // is skipped without an error.
                for (int j = 0; om != null && j < om.length; j++) {
                    // A branch can have a direct sequence, a scope or both. Both are searched, the
                    // sequence first.
                    Sequence seq = om[j].getSequence();
                    if (seq != null) seq.getReceive(lst);
                    Scope scope = om[j].getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getReceive(lst);
                    }
                }
                // The alarm branch is searched after all message branches, so its receives come
                // last for this Pick.
                OnAlarm oa = ((Pick) activity[i]).getOnAlarm();
                if (oa != null) {
                    Sequence seq = oa.getSequence();
                    if (seq != null) seq.getReceive(lst);
                    Scope scope = oa.getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getReceive(lst);
                    }
                }
            } else if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getReceive(lst);
            } else if (activity[i] instanceof Scope) {
                // Only the scope's main sequence is searched, as in getFirstReceive.
                Sequence seq = ((Scope) activity[i]).getSequence();
                if (seq != null) seq.getReceive(lst);
            } else if (activity[i] instanceof Flow) {
                // Every parallel sequence of the Flow is searched first, then every scope's main
                // sequence. The list therefore groups a Flow's sequences before its scopes rather
                // than following any interleaving in the source.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getReceive(lst);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++) {
                        Sequence sq = scope[j].getSequence();
                        if (sq != null)
                            sq.getReceive(lst);
                    }
                }
            } else if (activity[i] instanceof While) {
                // While, RepeatUntil, ForEach and If bodies all follow the same pattern. The
                // direct sequence is searched first, then the main sequence of the body scope, and
                // either may be absent.
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getReceive(lst);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getReceive(lst);
                }
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getReceive(lst);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getReceive(lst);
                }
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getReceive(lst);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getReceive(lst);
                }
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getReceive(lst);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getReceive(lst);
                }
            } else if (activity[i] instanceof Switch) {
                // Case branches are visited in array order, then the otherwise branch. The null
                // check in the loop condition lets a Switch with no cases fall through to
                // otherwise.
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getReceive(lst);
                    Scope scope = cb[j].getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getReceive(lst);
                    }
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getReceive(lst);
                    Scope scope = oth.getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getReceive(lst);
                    }
                }
            }
        }
    }

    // Builds the full user-work list and returns its first Receive or Pick that starts an
    // instance, or null. Because getUserWork runs first, every user-work receive and message
    // branch under this sequence is marked interactive as a side effect, even when nothing is
    // returned.
    public Activity getFirstUserWork() {
        // A fresh list is built on every call. Nothing is cached, so each call repeats the walk
        // and its interactive marking.
        ArrayList lst = new ArrayList();
        getUserWork(lst);
        int sz = lst.size();
        for (int i = 0; i < sz; i++) {
            Activity activity = (Activity) lst.get(i);
            // The list keeps document order. If it holds [Receive r1 without createInstance, Pick
            // p with createInstance], p is returned.
            if (activity instanceof Receive) {
                if (((Receive) activity).getCreateInstance())
                    return activity;
            } else if (activity instanceof Pick) {
                if (((Pick) activity).getCreateInstance())
                    return activity;
            }
        }
        return null;
    }

    // Collects the Receive and Pick activities whose port definition is of the user-work type. It
    // marks them interactive along the way. Ports are looked up through the Definitions of the
    // enclosing Process, so the tree must already be linked by setParent.
    public void getUserWork(List lst) {
        if (activity == null)
            return;
        // Walks up parent links until a Process is reached. If the chain ends without one, the
        // next getParent call is made on null.
        NamedDescription proc = getParent();
        while (!(proc instanceof Process))
            proc = proc.getParent();
        Definitions def = ((Process) proc).getDefinitions();

        for (int i = 0; i < activity.length; i++) {
            if (activity[i] instanceof Receive) {
                Receive rcv = (Receive) activity[i];
                // Ports are matched by the name stored on the receive. An unknown name gives a
                // null port, and such a receive is simply not collected.
                Port port = def.getPort(rcv.getPortName());
                if (port != null && port.isUserWorkType()) {
                    lst.add(activity[i]);
                    // Marking the receive interactive changes the model itself, not just the
                    // returned list.
                    rcv.setInteractive(true);
                }
            } else if (activity[i] instanceof Pick) {
                Pick pick = (Pick) activity[i];
                OnMessage[] om = pick.getOnMessage();
                // Tracks whether this Pick is already in the list, so it is added once even when
                // several of its message branches use user-work ports.
                boolean set = false;
                for (int j = 0; j < om.length; j++) {
                    Port port = def.getPort(om[j].getPortName());
                    // A branch whose port name does not resolve is skipped completely, including
                    // its nested body. Its user work is then never collected.
                    if (port != null) {
                        if (port.isUserWorkType()) {
                            if (!set) lst.add(activity[i]);
                            set = true;
                            // Each qualifying message branch is flagged on its own. For a Pick
                            // with branches on ports A (user work) and B (not), only A's branch
                            // becomes interactive.
                            om[j].setInteractive(true);
                        }
                        // Here a branch's scope takes precedence: its direct sequence is searched
                        // only when there is no scope. getReceive, by contrast, searches both.
                        Scope sc = om[j].getScope();
                        if (sc != null) sc.getUserWork(lst);
                        else {
                            Sequence seq = om[j].getSequence();
                            if (seq != null) seq.getUserWork(lst);
                        }
                    }
                }
            } else if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getUserWork(lst);
            } else if (activity[i] instanceof Scope) {
                // For a Scope child only the main sequence is searched, not the scope's handlers.
                Sequence seq = ((Scope) activity[i]).getSequence();
                if (seq != null) seq.getUserWork(lst);
            } else if (activity[i] instanceof Flow) {
                // Flow sequences come first, then the main sequences of the Flow's scopes, as in
                // getReceive.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getUserWork(lst);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++) {
                        Sequence sq = scope[j].getSequence();
                        if (sq != null)
                            sq.getUserWork(lst);
                    }
                }
            } else if (activity[i] instanceof While) {
                // The loop containers While, RepeatUntil and ForEach, and the If container, are
                // searched through both their direct sequence and their body scope's sequence.
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getUserWork(lst);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getUserWork(lst);
                }
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getUserWork(lst);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getUserWork(lst);
                }
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getUserWork(lst);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getUserWork(lst);
                }
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getUserWork(lst);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getUserWork(lst);
                }
            } else if (activity[i] instanceof Switch) {
                // Switch cases in order, then otherwise; the loop condition tolerates a null case
                // array.
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getUserWork(lst);
                    Scope scope = cb[j].getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getUserWork(lst);
                    }
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getUserWork(lst);
                    Scope scope = oth.getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getUserWork(lst);
                    }
                }
            }
        }
    }

    // Collects everything that can expire under this sequence: Pick activities with an alarm
    // branch, Scopes with a timeout, and every Wait. Items are appended to lst in document order.
    // For example, [Wait w, Scope s with timeout whose sequence holds Pick p with an alarm] yields
    // w, s, p.
    public void getExpirable(List lst) {
        if (activity == null)
            return;
        // Climbs to the enclosing Process like the other walkers, so an unlinked tree cannot be
        // walked here either.
        NamedDescription proc = getParent();
        while (!(proc instanceof Process))
            proc = proc.getParent();
        ((Process) proc).getDefinitions();

        for (int i = 0; i < activity.length; i++) {
            if (activity[i] instanceof Pick) {
                Pick pick = (Pick) activity[i];
                // The Pick is added once, for its alarm branch, before its branches are searched.
                if (pick.getOnAlarm() != null)
                    lst.add(activity[i]);
                OnMessage[] om = pick.getOnMessage();
                boolean set = false;
                for (int j = 0; j < om.length; j++) {
                    // Within a message branch a scope takes precedence. The scope is recorded if
                    // it has a timeout, and its sequence is searched. The direct sequence is used
                    // only when there is no scope.
                    Scope sc = om[j].getScope();
                    if (sc != null) {
                        if (sc.getTimeout() != null)
                            lst.add(sc);
                        Sequence seq = sc.getSequence();
                        if (seq != null) seq.getExpirable(lst);
                    } else {
                        Sequence seq = om[j].getSequence();
                        if (seq != null) seq.getExpirable(lst);
                    }
                }
                // The alarm branch follows the same precedence as a message branch: the scope
                // first, its direct sequence only when there is no scope.
                OnAlarm oa = pick.getOnAlarm();
                if (oa != null) {
                    Scope sc = oa.getScope();
                    if (sc != null) {
                        if (sc.getTimeout() != null)
                            lst.add(sc);
                        Sequence seq = sc.getSequence();
                        if (seq != null) seq.getExpirable(lst);
                    } else {
                        Sequence seq = oa.getSequence();
                        if (seq != null) seq.getExpirable(lst);
                    }
                }
            } else if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getExpirable(lst);
            } else if (activity[i] instanceof Scope) {
                // A child Scope is recorded before its own contents, so it precedes the expirable
                // items nested inside it.
                if (((Scope) activity[i]).getTimeout() != null)
                    lst.add(activity[i]);
                Sequence seq = ((Scope) activity[i]).getSequence();
                if (seq != null) seq.getExpirable(lst);
            } else if (activity[i] instanceof Flow) {
                // Flow sequences are searched first. Each Flow scope is then recorded when it has
                // a timeout and searched.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getExpirable(lst);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++) {
                        if (scope[j].getTimeout() != null)
                            lst.add(scope[j]);
                        Sequence sq = scope[j].getSequence();
                        if (sq != null)
                            sq.getExpirable(lst);
                    }
                }
            } else if (activity[i] instanceof While) {
                // For While, RepeatUntil, ForEach and If, both the direct sequence and the body
                // scope are searched. The body scope is recorded first when it has a timeout.
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getExpirable(lst);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) {
                    if (scope.getTimeout() != null)
                        lst.add(scope);
                    seq = scope.getSequence();
                    if (seq != null) seq.getExpirable(lst);
                }
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getExpirable(lst);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) {
                    if (scope.getTimeout() != null)
                        lst.add(scope);
                    seq = scope.getSequence();
                    if (seq != null) seq.getExpirable(lst);
                }
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getExpirable(lst);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) {
                    if (scope.getTimeout() != null)
                        lst.add(scope);
                    seq = scope.getSequence();
                    if (seq != null) seq.getExpirable(lst);
                }
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getExpirable(lst);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) {
                    if (scope.getTimeout() != null)
                        lst.add(scope);
                    seq = scope.getSequence();
                    if (seq != null) seq.getExpirable(lst);
                }
            } else if (activity[i] instanceof Switch) {
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                // Each case's direct sequence is searched before its scope, so a case's nested
                // items can come ahead of the case scope itself.
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getExpirable(lst);
                    Scope scope = cb[j].getScope();
                    if (scope != null) {
                        if (scope.getTimeout() != null)
                            lst.add(scope);
                        seq = scope.getSequence();
                        if (seq != null) seq.getExpirable(lst);
                    }
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getExpirable(lst);
                    Scope scope = oth.getScope();
                    if (scope != null) {
                        if (scope.getTimeout() != null)
                            lst.add(scope);
                        seq = scope.getSequence();
                        if (seq != null) seq.getExpirable(lst);
                    }
                }
            } else if (activity[i] instanceof Wait) {
                // Every Wait counts as expirable, with no condition on its settings.
                lst.add(activity[i]);
            }
        }
    }

    // Returns every Transform beneath this sequence as an array, in document order.
    public Transform[] getTransform() {
        ArrayList lst = new ArrayList();
        getTransform(lst);
        // Passing a zero-length Transform array makes toArray allocate a correctly sized array of
        // that type. A ClassCastException would follow only if something other than a Transform
        // entered the list.
        return (Transform[]) lst.toArray(new Transform[0]);
    }

    // Recursive worker that appends Transforms to lst. Unlike getInvoke, it also looks inside
    // scope fault and alarm handlers and inside Pick branches.
    void getTransform(List lst) {
        if (activity == null) return;
        for (int i = 0; i < activity.length; i++) {
            if (activity[i] instanceof Transform) {
                lst.add(activity[i]);
            } else if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getTransform(lst);
            } else if (activity[i] instanceof Scope) {
                Sequence seq = ((Scope) activity[i]).getSequence();
                if (seq != null) seq.getTransform(lst);
                // The fault handlers of a child Scope are searched after its main sequence. Each
                // handler's direct sequence comes before its scope sequence.
                FaultHandler[] fhs = ((Scope) activity[i]).getFaultHandler();
                if (fhs != null) {
                    for (int j = 0; j < fhs.length; j++) {
                        seq = fhs[j].getSequence();
                        if (seq != null) seq.getTransform(lst);
                        Scope scope = fhs[j].getScope();
                        if (scope != null) {
                            seq = scope.getSequence();
                            if (seq != null) seq.getTransform(lst);
                        }
                    }
                }
                // The alarm handler is searched after all fault handlers, using the same
                // sequence-then-scope order.
                AlarmHandler ah = ((Scope) activity[i]).getAlarmHandler();
                if (ah != null) {
                    seq = ah.getSequence();
                    if (seq != null) seq.getTransform(lst);
                    Scope scope = ah.getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getTransform(lst);
                    }
                }
            } else if (activity[i] instanceof While) {
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getTransform(lst);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getTransform(lst);
                }
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getTransform(lst);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getTransform(lst);
                }
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getTransform(lst);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getTransform(lst);
                }
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getTransform(lst);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getTransform(lst);
                }
            } else if (activity[i] instanceof Flow) {
                // Flow sequences are searched first, then each Flow scope's main sequence. The
                // scope handlers of those Flow scopes are not visited from here.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getTransform(lst);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++) {
                        Sequence sq = scope[j].getSequence();
                        if (sq != null)
                            sq.getTransform(lst);
                    }
                }
            } else if (activity[i] instanceof Switch) {
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getTransform(lst);
                    Scope scope = cb[j].getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getTransform(lst);
                    }
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getTransform(lst);
                    Scope scope = oth.getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getTransform(lst);
                    }
                }
            } else if (activity[i] instanceof Pick) {
                // check pick
                Pick pick = (Pick) activity[i];
                // Each message branch of a Pick is searched, with its sequence before its scope.
                // The alarm branch comes after all of them.
                OnMessage[] oms = pick.getOnMessage();
                if (oms != null) {
                    for (int j = 0; j < oms.length; j++) {
                        Sequence seq = oms[j].getSequence();
                        if (seq != null) seq.getTransform(lst);
                        Scope scope = oms[j].getScope();
                        if (scope != null) {
                            seq = scope.getSequence();
                            if (seq != null) seq.getTransform(lst);
                        }
                    }
                }
                OnAlarm oa = pick.getOnAlarm();
                if (oa != null) {
                    Sequence seq = oa.getSequence();
                    if (seq != null) seq.getTransform(lst);
                    Scope scope = oa.getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getTransform(lst);
                    }
                }
            }
        }
    }

    // Returns every Invoke beneath this sequence as an array, built the same way as getTransform.
    public Invoke[] getInvoke() {
        ArrayList lst = new ArrayList();
        getInvoke(lst);
        return (Invoke[]) lst.toArray(new Invoke[0]);
    }

    // Recursive worker for getInvoke. It descends into Sequence, Scope main sequences, Flow,
    // While, RepeatUntil, ForEach, If and Switch. It does not enter Pick branches or scope
    // handlers, so an Invoke placed only there is not returned.
    void getInvoke(List lst) {
        if (activity == null) return;
        for (int i = 0; i < activity.length; i++) {
            if (activity[i] instanceof Invoke) {
                lst.add(activity[i]);
            } else if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getInvoke(lst);
            } else if (activity[i] instanceof Scope) {
                // Only the scope's main sequence is searched here. getTransform, by contrast, also
                // searches the scope's fault and alarm handlers.
                Sequence seq = ((Scope) activity[i]).getSequence();
                if (seq != null) seq.getInvoke(lst);
            } else if (activity[i] instanceof Flow) {
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getInvoke(lst);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++) {
                        Sequence sq = scope[j].getSequence();
                        if (sq != null)
                            sq.getInvoke(lst);
                    }
                }
            } else if (activity[i] instanceof While) {
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getInvoke(lst);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getInvoke(lst);
                }
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getInvoke(lst);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getInvoke(lst);
                }
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getInvoke(lst);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getInvoke(lst);
                }
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getInvoke(lst);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.getInvoke(lst);
                }
            } else if (activity[i] instanceof Switch) {
                // Switch cases are taken in order, then the otherwise branch, each with its
                // sequence first and then its scope.
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getInvoke(lst);
                    Scope scope = cb[j].getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getInvoke(lst);
                    }
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getInvoke(lst);
                    Scope scope = oth.getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.getInvoke(lst);
                    }
                }
            }
        }
    }

    // Reorders the children in place, using the order ActivityComparator defines, and sorts every
    // nested container on the way. Each child is added to the set first and then has its own
    // contents sorted recursively. Containers without a sort method here, such as Switch, While,
    // If, RepeatUntil and ForEach, have their branch sequences sorted directly.
    public void sort() {
        // Nothing to order when there are no children. This also keeps the rebuilt array from
        // being created for an empty list.
        if (activity == null || activity.length == 0) return;
        // The TreeSet keeps its elements in comparator order. A child that the comparator ranks
        // equal to one already in the set is not added a second time.
        TreeSet tree = new TreeSet(new ActivityComparator());
        for (int i = 0; i < activity.length; i++) {
            tree.add(activity[i]);
            if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).sort();
            } else if (activity[i] instanceof Scope) {
                ((Scope) activity[i]).sort();
            } else if (activity[i] instanceof Flow) {
                ((Flow) activity[i]).sort();
            } else if (activity[i] instanceof Pick) {
                ((Pick) activity[i]).sort();
            } else if (activity[i] instanceof Switch) {
                // Switch branches are sorted here, case by case and then otherwise, through their
                // direct sequences and their scope sequences.
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.sort();
                    Scope scope = cb[j].getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.sort();
                    }
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.sort();
                    Scope scope = oth.getScope();
                    if (scope != null) {
                        seq = scope.getSequence();
                        if (seq != null) seq.sort();
                    }
                }
            } else if (activity[i] instanceof While) {
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.sort();
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.sort();
                }
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.sort();
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.sort();
                }
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.sort();
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.sort();
                }
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.sort();
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) {
                    seq = scope.getSequence();
                    if (seq != null) seq.sort();
                }
            }
        }
        // The refill takes exactly activity.length elements from the set's iterator. It therefore
        // relies on the comparator never ranking two distinct children as equal, since an equal
        // pair would leave the iterator one element short.
        Activity[] newAct = new Activity[activity.length];
        Iterator it = tree.iterator();
        for (int i = 0; i < newAct.length; i++)
            newAct[i] = (Activity) it.next();
        // The field now refers to a new array. Earlier references returned by getActivity still
        // hold the old order.
        activity = newAct;
    }

    // The lowest sequence number this sequence covers is its own number, because the children are
    // numbered after their parent.
    public int getMinSequence() {
        return getSequenceNumber();
    }

    // Returns the highest sequence number among all descendants, found through a recursive
    // maximum. For example, children numbered 5 and 6, with a nested sequence whose deepest child
    // is 9, give 9. A null or empty child array gives 0. The sequence's own number is not
    // compared, so with no children the result is 0 even when the sequence itself has a number.
    public int getMaxSequence() {
        if (activity == null) return 0;
        int max = 0;
        for (int i = 0; i < activity.length; i++) {
            // The child's own number counts before its subtree is examined, so a leaf activity
            // contributes just its number.
            if (activity[i].getSequenceNumber() > max)
                max = activity[i].getSequenceNumber();
            if (activity[i] instanceof Sequence) {
                int m = ((Sequence) activity[i]).getMaxSequence();
                if (m > max)
                    max = m;
            } else if (activity[i] instanceof Scope) {
                // A Scope reports its own maximum, which covers whatever it contains.
                int m = ((Scope) activity[i]).getMaxSequence();
                if (m > max)
                    max = m;
            } else if (activity[i] instanceof Flow) {
                // Both the parallel sequences and the scopes of a Flow are examined, because any
                // of them may hold the highest number.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++) {
                        int m = seq[j].getMaxSequence();
                        if (m > max)
                            max = m;
                    }
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++) {
                        int m = scope[j].getMaxSequence();
                        if (m > max)
                            max = m;
                    }
                }
            } else if (activity[i] instanceof Switch) {
                // Every case and the otherwise branch are checked, through their sequences and
                // their scopes. A null case array just skips to otherwise.
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) {
                        int m = seq.getMaxSequence();
                        if (m > max)
                            max = m;
                    }
                    Scope scope = cb[j].getScope();
                    if (scope != null) {
                        int m = scope.getMaxSequence();
                        if (m > max)
                            max = m;
                    }
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) {
                        int m = seq.getMaxSequence();
                        if (m > max)
                            max = m;
                    }
                    Scope scope = oth.getScope();
                    if (scope != null) {
                        int m = scope.getMaxSequence();
                        if (m > max)
                            max = m;
                    }
                }
            } else if (activity[i] instanceof While) {
                // Loop and If bodies contribute the maximum of their direct sequence and of their
                // body scope.
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) {
                    int m = seq.getMaxSequence();
                    if (m > max)
                        max = m;
                }
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) {
                    int m = scope.getMaxSequence();
                    if (m > max)
                        max = m;
                }
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) {
                    int m = seq.getMaxSequence();
                    if (m > max)
                        max = m;
                }
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) {
                    int m = scope.getMaxSequence();
                    if (m > max)
                        max = m;
                }
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) {
                    int m = seq.getMaxSequence();
                    if (m > max)
                        max = m;
                }
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) {
                    int m = scope.getMaxSequence();
                    if (m > max)
                        max = m;
                }
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) {
                    int m = seq.getMaxSequence();
                    if (m > max)
                        max = m;
                }
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) {
                    int m = scope.getMaxSequence();
                    if (m > max)
                        max = m;
                }
            }
        }
        // Together with getMinSequence, this gives the range of sequence numbers the generated
        // method accepts.
        return max;
    }

    // Sets this node's parent and then makes every direct child point back to this sequence.
    // Calling it on a root therefore re-links the whole chain of nested sequences, which the
    // parent climbs in the walkers depend on.
    @Override
    public void setParent(NamedDescription p) {
        super.setParent(p);
        // Null child slots are skipped, and so is a null array.
        for (int i = 0; activity != null && i < activity.length; i++) {
            if (activity[i] != null)
                activity[i].setParent(this);
        }
    }

    // Appends the scopes reachable from this sequence without passing through another scope. A
    // scope that is found is added but not entered, so its inner scopes are not collected here.
    // For example, [Scope s1 whose sequence holds Scope s2, Flow f with scope s3] yields s1 and
    // s3, but not s2.
    void getChildScopes(List scopes) {
        for (int i = 0; activity != null && i < activity.length; i++) {
            // This test sits outside the else-if chain, so a Scope child is added before the chain
            // is checked.
            if (activity[i] instanceof Scope)
                scopes.add(activity[i]);
            if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getChildScopes(scopes);
            } else if (activity[i] instanceof Flow) {
                // Flow sequences are walked for scopes. The Flow's own scopes are added directly
                // without being entered.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getChildScopes(scopes);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++)
                        scopes.add(scope[j]);
                }
            } else if (activity[i] instanceof Switch) {
                // For each case and the otherwise branch, the direct sequence is walked and the
                // branch scope is added as it stands.
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getChildScopes(scopes);
                    Scope scope = cb[j].getScope();
                    if (scope != null) scopes.add(scope);
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getChildScopes(scopes);
                    Scope scope = oth.getScope();
                    if (scope != null) scopes.add(scope);
                }
            } else if (activity[i] instanceof While) {
                // For While, If, RepeatUntil and ForEach, the direct sequence is walked and the
                // body scope itself is added.
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getChildScopes(scopes);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) scopes.add(scope);
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getChildScopes(scopes);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) scopes.add(scope);
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getChildScopes(scopes);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) scopes.add(scope);
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getChildScopes(scopes);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) scopes.add(scope);
            }
        }
    }

    // Appends the names of the faults the activities under this sequence can raise. Most are built
    // from fixed prefixes plus a name: receive-, pick-, invoke- and transform- with the activity
    // name, validate- with a message name, and timedout-receive- and timedout-pick-. Throw fault
    // names and fatal alert names are added as they are. Nothing is removed, so repeats can
    // appear.
    public void getFaultsName(List faults) {
        // The Process is needed to resolve port names through its Definitions when validation
        // faults are derived.
        NamedDescription proc = getParent();
        while (!(proc instanceof Process))
            proc = proc.getParent();
        Process process = (Process) proc;

        for (int i = 0; activity != null && i < activity.length; i++) {
            // A child Scope contributes its own fault names through its own method before the
            // else-if chain below runs.
            if (activity[i] instanceof Scope) {
                Scope scope = (Scope) activity[i];
                scope.getFaultsName(faults);
            }
            if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getFaultsName(faults);
            } else if (activity[i] instanceof Flow) {
                // Flow sequences recurse into this method. Flow scopes delegate to their own
                // getFaultsName.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getFaultsName(faults);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++)
                        scope[j].getFaultsName(faults);
                }
            } else if (activity[i] instanceof Switch) {
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getFaultsName(faults);
                    Scope scope = cb[j].getScope();
                    if (scope != null) scope.getFaultsName(faults);
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getFaultsName(faults);
                    Scope scope = oth.getScope();
                    if (scope != null) scope.getFaultsName(faults);
                }
            } else if (activity[i] instanceof While) {
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getFaultsName(faults);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) scope.getFaultsName(faults);
            } else if (activity[i] instanceof Throw) {
                Throw thr = (Throw) activity[i];
                // A Throw without a fault object contributes nothing.
                if (thr.getFault() != null)
                    faults.add(thr.getFault().getName());
            } else if (activity[i] instanceof Receive) {
                // Every Receive yields a receive- entry, even when its port or operation cannot be
                // resolved.
                faults.add("receive-" + activity[i].getName());
                Receive rcv = (Receive) activity[i];
                String val = rcv.getPortName();
                if (val != null) {
                    Port port = process.getDefinitions().getPort(val);
                    if (port != null) {
                        val = rcv.getOperationName();
                        if (val != null) {
                            Operation oper = port.getOperation(val);
                            // Validation faults are derived only for operations with validation
                            // switched on.
                            if (oper != null && oper.getValidate()) {
                                String mn = null;
                                // For ports of type ejb or websrv the input message is the one
                                // validated. Any other type validates the output message. Example:
                                // a Receive r1 on an ejb port whose validated operation has best
                                // input OrderMsg gives receive-r1 and then validate-OrderMsg. If
                                // r1 is also in memory, timedout-receive-r1 follows.
                                if (port.getType().equals("ejb") || port.getType().equals("websrv"))
                                    mn = oper.getBestInput();
                                else mn = oper.getBestOutput();
                                if (mn == null) continue;
                                faults.add("validate-" + mn);
                            }
                            // The timeout fault depends only on the receive being held in memory,
                            // not on whether validation applies.
                            if (rcv.getInMemory())
                                faults.add("timedout-receive-" + rcv.getName());
                        }
                    }
                }
            } else if (activity[i] instanceof Pick) {
                Pick pick = (Pick) activity[i];
                // Every Pick yields a pick- entry, whatever its branches contain.
                faults.add("pick-" + pick.getName());
                OnAlarm oa = pick.getOnAlarm();
                if (oa != null) {
                    // An alarm branch with neither a scope nor a sequence yields a timedout-pick-
                    // entry. An alarm with a body has that body searched instead.
                    if (oa.getScope() == null && oa.getSequence() == null)
                        faults.add("timedout-pick-" + pick.getName());
                    Sequence seq = oa.getSequence();
                    if (seq != null) seq.getFaultsName(faults);
                    Scope scope = oa.getScope();
                    if (scope != null) scope.getFaultsName(faults);
                }
                // check pick
                OnMessage[] om = pick.getOnMessage();
                if (om != null) {
                    for (int j = 0; j < om.length; j++) {
                        // A message branch is inspected only when its port name resolves to a Port
                        // and its operation name is set.
                        String pn = om[j].getPortName();
                        if (pn != null) {
                            Port port = process.getDefinitions().getPort(pn);
                            if (port != null) {
                                String on = om[j].getOperationName();
                                if (on != null) {
                                    String mn = null;
                                    Operation oper = port.getOperation(on);
                                    if (oper != null && oper.getValidate()) {
                                        // The same ejb or websrv input, otherwise output, rule as
                                        // for Receive decides which message the validate- entry
                                        // names.
                                        if (port.getType().equals("ejb") || port.getType().equals("websrv"))
                                            mn = oper.getBestInput();
                                        else mn = oper.getBestOutput();
                                        if (mn == null) continue;
                                        faults.add("validate-" + mn);
                                    }
                                    // The branch body is searched only after its port and
                                    // operation checks. Branches with unresolvable ports therefore
                                    // add no nested faults.
                                    Sequence seq = om[j].getSequence();
                                    if (seq != null) seq.getFaultsName(faults);
                                    Scope scope = om[j].getScope();
                                    if (scope != null) scope.getFaultsName(faults);
                                }
                            }
                        }
                    }
                }
            } else if (activity[i] instanceof Invoke) {
                Invoke invoke = (Invoke) activity[i];
                // Every Invoke yields an invoke- entry before its port is looked at.
                faults.add("invoke-" + invoke.getName());
                String pn = invoke.getPortName();
                if (pn != null) {
                    Port port = process.getDefinitions().getPort(pn);
                    if (port != null) {
                        String on = invoke.getOperationName();
                        if (on != null) {
                            Operation op = port.getOperation(on);
                            // An invoke with validation on can yield two entries, one for its
                            // input and one for its output message. For example, input Req and
                            // output Resp give validate-Req and validate-Resp.
                            if (op != null && op.getValidate()) {
                                if (op.getBestInput() != null)
                                    faults.add("validate-" + op.getBestInput());
                                if (op.getBestOutput() != null)
                                    faults.add("validate-" + op.getBestOutput());
                            }
                        }
                    }
                }
            } else if (activity[i] instanceof Alert) {
                Alert alert = (Alert) activity[i];
                // Only fatal alerts count as faults, and they are added under their plain name
                // with no prefix.
                if (alert.getFatal())
                    faults.add(alert.getName());
            } else if (activity[i] instanceof Transform) {
                // Every Transform can fail, so each adds a transform- entry unconditionally.
                faults.add("transform-" + activity[i].getName());
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getFaultsName(faults);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) scope.getFaultsName(faults);
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getFaultsName(faults);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) scope.getFaultsName(faults);
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getFaultsName(faults);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) scope.getFaultsName(faults);
            }
        }
    }

    // Appends the name of every Alert under this sequence, including those inside Pick branches,
    // loop bodies and Switch branches. Commented-out activities are not filtered here, unlike in
    // getAlerts and hasAlert.
    public void getAlertsName(List alerts) {
        NamedDescription proc = getParent();
        while (!(proc instanceof Process))
            proc = proc.getParent();
        Process process = (Process) proc;

        for (int i = 0; activity != null && i < activity.length; i++) {
            // A child Scope supplies its own alert names before the else-if chain.
            if (activity[i] instanceof Scope) {
                Scope scope = (Scope) activity[i];
                scope.getAlertsName(alerts);
            }
            if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getAlertsName(alerts);
            } else if (activity[i] instanceof Flow) {
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getAlertsName(alerts);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++)
                        scope[j].getAlertsName(alerts);
                }
            } else if (activity[i] instanceof Switch) {
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getAlertsName(alerts);
                    Scope scope = cb[j].getScope();
                    if (scope != null) scope.getAlertsName(alerts);
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getAlertsName(alerts);
                    Scope scope = oth.getScope();
                    if (scope != null) scope.getAlertsName(alerts);
                }
            } else if (activity[i] instanceof While) {
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getAlertsName(alerts);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) scope.getAlertsName(alerts);
            } else if (activity[i] instanceof Pick) {
                // check pick
                Pick pick = (Pick) activity[i];
                // The Pick's alarm branch is searched before its message branches.
                OnAlarm oa = pick.getOnAlarm();
                if (oa != null) {
                    Sequence seq = oa.getSequence();
                    if (seq != null) seq.getAlertsName(alerts);
                    Scope scope = oa.getScope();
                    if (scope != null) scope.getAlertsName(alerts);
                }
                OnMessage[] om = pick.getOnMessage();
                if (om != null) {
                    for (int j = 0; j < om.length; j++) {
                        Sequence seq = om[j].getSequence();
                        if (seq != null) seq.getAlertsName(alerts);
                        Scope scope = om[j].getScope();
                        if (scope != null) scope.getAlertsName(alerts);
                    }
                }
            } else if (activity[i] instanceof Alert) {
                // Names are added as they are, and a name used twice is listed twice.
                alerts.add(activity[i].getName());
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getAlertsName(alerts);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) scope.getAlertsName(alerts);
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getAlertsName(alerts);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) scope.getAlertsName(alerts);
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getAlertsName(alerts);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) scope.getAlertsName(alerts);
            }
        }
    }

    // Appends the Alert activity objects rather than their names. A commented-out sequence returns
    // nothing at all.
    public void getAlerts(List alerts) {
        if (commentOut) return;
        NamedDescription proc = getParent();
        while (!(proc instanceof Process))
            proc = proc.getParent();
        Process process = (Process) proc;

        for (int i = 0; activity != null && i < activity.length; i++) {
            // A commented-out child is skipped together with everything nested in it.
            if (activity[i].commentOut) continue;
            // A child Scope supplies its own alerts through its getAlerts before the else-if
            // chain.
            if (activity[i] instanceof Scope) {
                Scope scope = (Scope) activity[i];
                scope.getAlerts(alerts);
            }
            if (activity[i] instanceof Sequence) {
                ((Sequence) activity[i]).getAlerts(alerts);
            } else if (activity[i] instanceof Flow) {
                // Flow sequences recurse here, and Flow scopes delegate to their own getAlerts.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        seq[j].getAlerts(alerts);
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++)
                        scope[j].getAlerts(alerts);
                }
            } else if (activity[i] instanceof Switch) {
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null) seq.getAlerts(alerts);
                    Scope scope = cb[j].getScope();
                    if (scope != null) scope.getAlerts(alerts);
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null) seq.getAlerts(alerts);
                    Scope scope = oth.getScope();
                    if (scope != null) scope.getAlerts(alerts);
                }
            } else if (activity[i] instanceof While) {
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null) seq.getAlerts(alerts);
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null) scope.getAlerts(alerts);
            } else if (activity[i] instanceof Pick) {
                // check pick
                Pick pick = (Pick) activity[i];
                // The alarm branch is searched first, then each message branch, with its sequence
                // before its scope.
                OnAlarm oa = pick.getOnAlarm();
                if (oa != null) {
                    Sequence seq = oa.getSequence();
                    if (seq != null) seq.getAlerts(alerts);
                    Scope scope = oa.getScope();
                    if (scope != null) scope.getAlerts(alerts);
                }
                OnMessage[] om = pick.getOnMessage();
                if (om != null) {
                    for (int j = 0; j < om.length; j++) {
                        Sequence seq = om[j].getSequence();
                        if (seq != null) seq.getAlerts(alerts);
                        Scope scope = om[j].getScope();
                        if (scope != null) scope.getAlerts(alerts);
                    }
                }
            } else if (activity[i] instanceof Alert) {
                // The Alert object itself is added, so callers can read its settings, not just its
                // name.
                alerts.add(activity[i]);
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null) seq.getAlerts(alerts);
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null) scope.getAlerts(alerts);
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null) seq.getAlerts(alerts);
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null) scope.getAlerts(alerts);
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null) seq.getAlerts(alerts);
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null) scope.getAlerts(alerts);
            }
        }
    }

    // Reports whether any Alert exists beneath this sequence, stopping at the first one found.
    // Commented-out children and their subtrees are ignored. Unlike getAlerts, this sequence's own
    // commentOut flag is not consulted.
    public boolean hasAlert() {
        NamedDescription proc = getParent();
        while (!(proc instanceof Process))
            proc = proc.getParent();
        Process process = (Process) proc;

        for (int i = 0; activity != null && i < activity.length; i++) {
            // A commented-out child cannot contribute an alert, so its subtree is not searched.
            if (activity[i].commentOut) continue;
            if (activity[i] instanceof Scope) {
                Scope scope = (Scope) activity[i];
                // A child Scope answers for itself. A true result ends the whole search
                // immediately.
                if (scope.hasAlert()) return true;
            }
            if (activity[i] instanceof Sequence) {
                if (((Sequence) activity[i]).hasAlert()) return true;
            } else if (activity[i] instanceof Flow) {
                // Any one parallel branch of a Flow holding an alert is enough.
                Sequence[] seq = ((Flow) activity[i]).getSequence();
                if (seq != null) {
                    for (int j = 0; j < seq.length; j++)
                        if (seq[j].hasAlert()) return true;
                }
                Scope[] scope = ((Flow) activity[i]).getScope();
                if (scope != null) {
                    for (int j = 0; j < scope.length; j++)
                        if (scope[j].hasAlert()) return true;
                }
            } else if (activity[i] instanceof Switch) {
                // Each case, then otherwise, is checked through its sequence and its scope,
                // returning as soon as one reports an alert.
                CaseBranch[] cb = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; cb != null && j < cb.length; j++) {
                    Sequence seq = cb[j].getSequence();
                    if (seq != null && seq.hasAlert()) return true;
                    Scope scope = cb[j].getScope();
                    if (scope != null && scope.hasAlert()) return true;
                }
                Otherwise oth = ((Switch) activity[i]).getOtherwise();
                if (oth != null) {
                    Sequence seq = oth.getSequence();
                    if (seq != null && seq.hasAlert()) return true;
                    Scope scope = oth.getScope();
                    if (scope != null && scope.hasAlert()) return true;
                }
            } else if (activity[i] instanceof While) {
                Sequence seq = ((While) activity[i]).getSequence();
                if (seq != null && seq.hasAlert()) return true;
                Scope scope = ((While) activity[i]).getScope();
                if (scope != null && scope.hasAlert()) return true;
            } else if (activity[i] instanceof If) {
                Sequence seq = ((If) activity[i]).getSequence();
                if (seq != null && seq.hasAlert()) return true;
                Scope scope = ((If) activity[i]).getScope();
                if (scope != null && scope.hasAlert()) return true;
            } else if (activity[i] instanceof RepeatUntil) {
                Sequence seq = ((RepeatUntil) activity[i]).getSequence();
                if (seq != null && seq.hasAlert()) return true;
                Scope scope = ((RepeatUntil) activity[i]).getScope();
                if (scope != null && scope.hasAlert()) return true;
            } else if (activity[i] instanceof ForEach) {
                Sequence seq = ((ForEach) activity[i]).getSequence();
                if (seq != null && seq.hasAlert()) return true;
                Scope scope = ((ForEach) activity[i]).getScope();
                if (scope != null && scope.hasAlert()) return true;
            } else if (activity[i] instanceof Pick) {
                // Pick branches are checked in the same order as in getAlerts: the alarm first,
                // then each message branch.
                Pick pick = (Pick) activity[i];
                OnAlarm oa = pick.getOnAlarm();
                if (oa != null) {
                    Sequence seq = oa.getSequence();
                    if (seq != null && seq.hasAlert()) return true;
                    Scope scope = oa.getScope();
                    if (scope != null && scope.hasAlert()) return true;
                }
                OnMessage[] om = pick.getOnMessage();
                for (int j = 0; om != null && j < om.length; j++) {
                    Sequence seq = om[j].getSequence();
                    if (seq != null && seq.hasAlert()) return true;
                    Scope scope = om[j].getScope();
                    if (scope != null && scope.hasAlert()) return true;
                }
            } else if (activity[i] instanceof Alert)
                return true;
        }
        // No child or nested branch held an alert that is not commented out.
        return false;
    }

    // Writes the Java source for this sequence's execSequence method and then, through the
    // children's own generate calls, every child's method. The emitted method first returns when
    // the runtime sequence falls outside this sequence's number range. It then consumes its own
    // number, calls each child in order inside a try block, writes enter and exit trace records,
    // and rethrows any error once the exit record exists.
    public void generate(PrintWriter out, Process process) throws Exception {
        // The method name is built from this number, so each sequence number must be unique within
        // the process for the generated method names not to clash.
        int sn = getSequenceNumber();

        out.println();
        out.println("\t// Sequence " + getName());
        out.println("\tvoid execSequence" + sn + "() throws Exception {");
        out.println("\t\tif(stderrTrace>0)");
        // The emitted trace line prints this class name and number, then concatenates the runtime
        // value of getSequence() when it runs.
        out.println("\t\t\tSystem.err.println(\"Execute " + getClass().getName() + " seq " + sn + ", real seq \"+getSequence());");
        // Example: number 4 with getMaxSequence 9 emits if(getSequence()<4 || getSequence()>9)
        // return. A process resumed at step 7 enters, and each child's own guard then decides
        // whether that child runs.
        out.println("\t\tif(getSequence()<" + getMinSequence() + " || getSequence()>" + getMaxSequence() + ")");
        out.println("\t\t\treturn;");

        // A commented-out sequence gets a method that only jumps ahead, so none of its children
        // run.
        if (getCommentOut()) {
            // By default the jump goes just past the last number this sequence covers. For
            // example, with max 9 it goes to 10.
            int nextSeq = getMaxSequence() + 1;
            if (parent instanceof Sequence) {
                // The parent sequence's getNextActivity reads the parent's current index. That
                // index points at this sequence while the parent's generate loop calls it, so the
                // sibling found is the one after this sequence. The jump then lands on that
                // sibling's number.
                Activity next = ((Sequence) parent).getNextActivity();
                if (next != null)
                    nextSeq = next.getSequenceNumber();
            } else if (parent instanceof Scope) {
                // When the parent is a Scope, the next activity after that scope is looked up in
                // the scope's own parent sequence, if it has one.
                NamedDescription np = parent.getParent();
                if (np != null && np instanceof Sequence) {
                    Activity next = ((Sequence) np).getNextActivity();
                    if (next != null)
                        nextSeq = next.getSequenceNumber();
                }
            }
            out.println("\t\tboolean commentedOut=true;");
            out.println("\t\tif(commentedOut) {");
            // forceSequence sets the runtime position directly, skipping the whole range this
            // sequence would have used.
            out.println("\t\t\tforceSequence(" + nextSeq + ");");
            out.println("\t\t\treturn;");
            out.println("\t\t}");
            out.println("\t}");
            return;
        }

        // The parent's number goes into the enter record, so a trace can be nested under its
        // container.
        int parentSeq = getParentActivitySequence();
        out.println("\t\tExecEnterSequence execEnter=null;");
        out.println("\t\tif(traceSession!=null) {");
        out.println("\t\t\texecEnter=(ExecEnterSequence) traceSession.createExecRecord(ExecEnterSequence.class);");
        // The enter record gets parent number, own number, highest covered number and name. The
        // name is placed inside a string literal in the emitted source.
        out.println("\t\t\texecEnter.fill(" + parentSeq + ", " + sn + ", " + getMaxSequence() + ", \"" + getName() + "\");");
        out.println("\t\t\texecEnter.toXml();");
        out.println("\t\t}");
        // The sequence owns its own number. It is consumed only when execution arrives exactly
        // there. On a resume deeper in the range the position is already past it and must not
        // move.
        out.println("\t\tif(getSequence()==" + sn + ")");
        out.println("\t\t\tincrementSequence();");

        Activity[] act = getActivity();
        out.println("\t\tException error=null;");
        out.println("\t\ttry {");
        for (int i = 0; act != null && i < act.length; i++) {
            // From here sn holds the current child's number, which is why the inline Empty and
            // Terminate code below uses getSequenceNumber() for the parent's number.
            sn = act[i].getSequenceNumber();
            if (act[i] instanceof Receive) {
                // Most children are called through an exec method named by kind and number. Each
                // such method is emitted later by the child's own generate.
                out.println("\t\t\texecReceive" + sn + "();");
            } else if (act[i] instanceof Pick) {
                out.println("\t\t\texecPick" + sn + "();");
            } else if (act[i] instanceof Scope) {
                out.println("\t\t\texecScope" + sn + "();");
            } else if (act[i] instanceof Sequence) {
                out.println("\t\t\texecSequence" + sn + "();");
            } else if (act[i] instanceof Transform) {
                out.println("\t\t\texecTransform" + sn + "();");
            } else if (act[i] instanceof Invoke) {
                out.println("\t\t\texecInvoke" + sn + "();");
            } else if (act[i] instanceof Wait) {
                out.println("\t\t\texecWait" + sn + "();");
            } else if (act[i] instanceof Empty) {
                // An Empty child has no method of its own. Its code is written inline, and it only
                // records a trace and advances the position when the runtime sequence equals its
                // number.
                out.println("\t\t\t// Empty " + act[i].getName());
                out.println("\t\t\tif(stderrTrace>0)");
                out.println("\t\t\t\tSystem.err.println(\"Execute " + act[i].getClass().getName() + " seq " + sn + ", real seq \"+getSequence());");
                out.println("\t\t\tif(getSequence()==" + sn + ") {");
                out.println("\t\t\t\tif(traceSession!=null) {");
                out.println("\t\t\t\t\tExecEmpty execEmpty=(ExecEmpty) traceSession.createExecRecord(ExecEmpty.class);");
                out.println("\t\t\t\t\texecEmpty.fill(" + getSequenceNumber() + ", " + sn + ", \"" + act[i].getName() + "\");");
                out.println("\t\t\t\t\texecEmpty.toXml();");
                out.println("\t\t\t\t}");
                out.println("\t\t\t\tincrementSequence();");
                out.println("\t\t\t}");
            } else if (act[i] instanceof Switch) {
                out.println("\t\t\texecSwitch" + sn + "();");
            } else if (act[i] instanceof Terminate) {
                // Terminate is also inlined, and it acts only when the runtime position is exactly
                // its number.
                out.println("\t\t\t// Terminate " + act[i].getName());
                out.println("\t\t\tif(stderrTrace>0)");
                out.println("\t\t\t\tSystem.err.println(\"Execute " + act[i].getClass().getName() + " seq " + sn + ", real seq \"+getSequence());");
                out.println("\t\t\tif(getSequence()==" + sn + ") {");
                // act[i] may be commented out
                if (!act[i].getCommentOut()) {
                    out.println("\t\t\t\tif(traceSession!=null) {");
                    out.println("\t\t\t\t\tExecTerminate execTerm=(ExecTerminate) traceSession.createExecRecord(ExecTerminate.class);");
                    out.println("\t\t\t\t\texecTerm.fill(" + getSequenceNumber() + ", " + sn + ", \"" + act[i].getName() + "\");");
                    out.println("\t\t\t\t\texecTerm.toXml();");
                    out.println("\t\t\t\t}");
                    // ExitException is how the generated code stops the process for a Terminate.
                    out.println("\t\t\t\tthrow new ExitException(\"terminate\");");
                } else {
                    // A commented-out Terminate just steps past its number instead of stopping the
                    // process.
                    out.println("\t\t\t\tincrementSequence();");
                }
                out.println("\t\t\t}");
            } else if (act[i] instanceof Flow) {
                out.println("\t\t\texecFlow" + sn + "();");
            } else if (act[i] instanceof Throw) {
                out.println("\t\t\texecThrow" + sn + "();");
            } else if (act[i] instanceof Compensate) {
                out.println("\t\t\texecCompensate" + sn + "();");
            } else if (act[i] instanceof Assign) {
                out.println("\t\t\texecAssign" + sn + "();");
            } else if (act[i] instanceof While) {
                out.println("\t\t\texecWhile" + sn + "();");
            } else if (act[i] instanceof Alert) {
                out.println("\t\t\texecAlert" + sn + "();");
            } else if (act[i] instanceof ReThrow) {
                out.println("\t\t\texecReThrow" + sn + "();");
            } else if (act[i] instanceof If) {
                out.println("\t\t\texecIf" + sn + "();");
            } else if (act[i] instanceof ForEach) {
                out.println("\t\t\texecForEach" + sn + "();");
            } else if (act[i] instanceof RepeatUntil) {
                out.println("\t\t\texecRepeatUntil" + sn + "();");
            }
        }
        // The exception is held rather than rethrown at once, so the exit trace record below is
        // written on both the success and the failure path.
        out.println("\t\t} catch (Exception x) {");
        out.println("\t\t\terror=x;");
        out.println("\t\t}");
        out.println("\t\tif(traceSession!=null) {");
        out.println("\t\t\tExecExitSequence exec=(ExecExitSequence) traceSession.createExecRecord(ExecExitSequence.class);");
        // The exit record is linked to the enter record. It will be null when no trace session
        // exists, but in that case this block does not run.
        out.println("\t\t\texec.fill(execEnter,error);");
        out.println("\t\t\texec.toXml();");
        out.println("\t\t}");
        // The held exception is rethrown only after tracing, so callers still see the original
        // failure.
        out.println("\t\tif(error!=null)");
        out.println("\t\t\tthrow error;");
        out.println("\t}");

        // Resetting current before the loop makes getNextActivity return the right sibling to each
        // child generated below.
        current = 0;
        while (act != null && current < act.length) {
            // With tracing on, each child is logged with its number, its class name after the last
            // dot, and its name.
            if (process.getTrace() > 0)
                System.err.println("Generating " + act[current].getSequenceNumber() + "\t" + act[current].getClass().getName().substring(act[current].getClass().getName().lastIndexOf(".") + 1) + "\t: " + act[current].getName());
            // Each child emits its own exec method after this one, so all methods end up as
            // siblings in the generated class. Children nested deeper are emitted depth first.
            if (act[current] instanceof Scope) {
                ((Scope) act[current]).generate(out, process);
            } else if (act[current] instanceof Sequence) {
                ((Sequence) act[current]).generate(out, process);
            } else if (act[current] instanceof Receive) {
                ((Receive) act[current]).generate(out, process);
            } else if (act[current] instanceof Pick) {
                ((Pick) act[current]).generate(out, process);
            } else if (act[current] instanceof Transform) {
                ((Transform) act[current]).generate(out, process);
            } else if (act[current] instanceof Invoke) {
                ((Invoke) act[current]).generate(out, process);
            } else if (act[current] instanceof Switch) {
                ((Switch) act[current]).generate(out, process);
            } else if (act[current] instanceof Flow) {
                ((Flow) act[current]).generate(out, process);
            } else if (act[current] instanceof Wait) {
                ((Wait) act[current]).generate(out, process);
            } else if (act[current] instanceof Throw) {
                ((Throw) act[current]).generate(out, process);
            } else if (act[current] instanceof Compensate) {
                ((Compensate) act[current]).generate(out, process);
            } else if (act[current] instanceof While) {
                ((While) act[current]).generate(out, process);
            } else if (act[current] instanceof Assign) {
                ((Assign) act[current]).generate(out, process);
            } else if (act[current] instanceof Alert) {
                ((Alert) act[current]).generate(out, process);
            } else if (act[current] instanceof ReThrow) {
                ((ReThrow) act[current]).generate(out, process);
            } else if (act[current] instanceof If) {
                ((If) act[current]).generate(out, process);
            } else if (act[current] instanceof ForEach) {
                ((ForEach) act[current]).generate(out, process);
            } else if (act[current] instanceof RepeatUntil) {
                ((RepeatUntil) act[current]).generate(out, process);
            }
            // Advanced only after the child's generate returns, so throughout that call current
            // still indexes the child.
            current++;
        }
    }

    // Returns the sibling after the child at index current, or null when that child is the last.
    // With three children, current 1 gives activity[2] and current 2 gives null. It is meaningful
    // only while generate's loop is running.
    Activity getNextActivity() {
        // Any index at or past the last slot, including the value current keeps after generate
        // finishes, yields null.
        if (current >= activity.length - 1)
            return null;
        return activity[current + 1];
    }
}
