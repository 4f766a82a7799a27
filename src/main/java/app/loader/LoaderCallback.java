package app.loader;

public abstract class LoaderCallback {
}
