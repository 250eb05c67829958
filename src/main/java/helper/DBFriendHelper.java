package helper;

/**
 * Declares no fields or methods; only the default constructor is available.
 */
public class DBFriendHelper {
}
