/*
 * Abstract LoaderCallback subclass that adds only a public no-argument constructor.
 */
package app.loader;

public abstract class AnimationBase extends LoaderCallback {

    public AnimationBase() {
    }
}
