/**
 * Common superclass of Session, User, TocClient and DbRelay. No member is shared.
 */
public abstract class BaseContact {
}
