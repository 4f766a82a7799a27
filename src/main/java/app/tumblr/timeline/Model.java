package app.tumblr.timeline;

/**
 * Base of the objects stored in the account database (AccountBase, AccountBlog).
 */
public abstract class Model {
}
