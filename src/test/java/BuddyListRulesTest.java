import static org.junit.Assert.*;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BuddyList's lookups and moves on a signed-on list (issue 3): where each lookup searches, how
 * names and phone numbers are compared, and what a move changes here and on the server.
 */
public class BuddyListRulesTest {
    static ClientRig rig;
    static BuddyList list;

    @BeforeClass
    public static void signOn() throws Exception {
        rig = new ClientRig().startApplet();
        rig.signOn("10001", "alice1");
        list = BuddyList.instance;
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    static ContactGroup group(String name) {
        for (Object g : list.groups) if (((ContactGroup) g).name.equals(name)) return (ContactGroup) g;
        return null;
    }

    @Test(timeout = 30000)
    public void lookupsSearchBuddiesThenUnlistedThenHiddenUsers() {
        User bob = list.findUser("10002");
        assertSame(group("Friends"), bob.group);
        assertNull(list.findUser("10003"));

        User stranger = new User("10003", false);
        list.addUser(stranger);
        assertSame(stranger, list.findUser("10003"));
        assertFalse(list.buddies.contains(stranger));

        // A screen name is compared without case and spaces; a hidden user is found too.
        User hidden = new User("somebody", false);
        list.saveUser(hidden);
        assertSame(hidden, list.findUser("Some Body"));
        // saveUser keeps a known user where it is.
        list.saveUser(new User("10002", false));
        assertSame(bob, list.findUser("10002"));
        assertEquals(1, list.ignoreGroup.size());

        assertEquals(bob.getLabel(), BuddyList.nameOf("10002"));
        assertEquals("12345", BuddyList.nameOf("12345"));
    }

    @Test(timeout = 30000)
    public void phoneLookupComparesDigitsAndSkipsTheExcludedUser() {
        User bob = list.findUser("10002");
        User other = new User("10009", false);
        list.addUser(other);
        bob.phone = "49-30-1234";
        other.phone = "44-20-777";
        try {
            assertSame(bob, list.findBuddy("+49301234", null));
            assertSame(other, list.findBuddy("+44 20 777", bob));
            assertNull(list.findBuddy("49-30-1234", bob));
            assertNull(list.findBuddy("+1555", null));
        } finally {
            bob.phone = null;
            list.extraGroup.removeContact(other);
        }
    }

    @Test(timeout = 30000)
    public void movesChangeTheGroupHereAndOnTheServerOnlyForAnotherGroup() throws Exception {
        User dave = list.findUser("10004");
        ContactGroup work = dave.group;
        list.moveToGroup(dave, "*" + work.name + "*");
        list.moveToGroup(dave, "No such group");
        assertSame(work, dave.group);

        list.moveToGroup(dave, "Friends");
        assertSame(group("Friends"), dave.group);
        assertEquals(0, work.size());
        ClientRig.waitFor("the move stored", () -> {
            try { String s = rig.stored("10001"); return s.indexOf("b:10004") < s.indexOf("g:Work"); } catch (Exception e) { return false; }
        }, 10000);

        // A user from outside the list joins it once and leaves the unlisted users.
        User newcomer = new User("10005", false);
        list.addUser(newcomer);
        list.addBuddyToGroup(work, newcomer);
        list.addBuddyToGroup(work, newcomer);
        for (int i = 0; i < list.extraGroup.size(); i++) assertNotSame(newcomer, list.extraGroup.getContact(i));
        assertEquals(1, work.size());
        assertEquals(list.buddies.indexOf(newcomer), list.buddies.lastIndexOf(newcomer));
    }
}
