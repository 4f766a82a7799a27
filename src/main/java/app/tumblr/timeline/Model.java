package app.tumblr.timeline;

/**
 * Base of the objects stored in the account database (AccountBase, Blog2).
 */
public abstract class Model {
}
