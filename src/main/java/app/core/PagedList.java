/*
 * Keeps a list of Parcelable items loaded page by page from a source that subclasses define. load,
 * reload and loadMore each build request parameters through an abstract hook and start a LoadTask
 * on the thread pool. The task calls fetchItems in the background, then on the main thread merges
 * new items, clears the loading flag and reports the result to the callback and, when targetKey is
 * set, to the EventBus under that key.
 */
package app.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class PagedList<T extends Parcelable> {

    protected ArrayList<T> items = new ArrayList();

    /**
     * Grows by every item returned, including duplicates that mergeItems skips, so it can exceed
     * size().
     */
    protected int itemCount;
    protected long cursor = -1;

    protected boolean loading;
    protected boolean prepend;

    protected String targetKey;

    protected PagedList() {

    }

    public interface ResultCallback {
        void onResult(ArrayList result, ArrayList newItems, int error);
    }

    public void add(T item) {
        items.add(item);
        itemCount = items.size();
    }

    public Parcelable getItem(int pos) {
        return (Parcelable) getItems().get(pos);
    }

    public ArrayList getItems() {
        return items;
    }
    public String getTargetKey() {
        return targetKey;

    }
    public boolean isLoading() {
        return loading;
    }

    // Adds only items not yet present; when prepending they go to the front in their original order
    protected ArrayList<T> mergeItems(ArrayList<T> newItems) {

        ArrayList add = new ArrayList();
        for (Object newItem : newItems) {
            // Presence is decided by the items' equals.
            if (items.indexOf(newItem) == -1) {
                if(prepend) {
                    items.add(add.size(), (T) newItem);
                } else {
                    items.add((T) newItem);
                }
                add.add(newItem);
            }
        }
        itemCount += newItems.size();
        return add;
    }

    public void load(ResultCallback callback) {
        prepend = false;
        new LoadTask(callback, getRefreshItems()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Clears the list before fetching, so the merge starts from empty.
     */
    public void reload(ResultCallback callback) {
        itemCount = 0;
        items = new ArrayList();
        prepend = false;
        new LoadTask(callback, getReloadItems()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void loadMore(ResultCallback callback) {
        // Items from this call are merged at the front of the list.
        prepend = true;
        new LoadTask(callback, getMoreItems()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int size() {
        return items.size();
    }

    protected abstract List getRefreshItems();
    protected abstract List getReloadItems();
    protected abstract List getMoreItems();
    protected abstract ArrayList<T> fetchItems(List<StringPair> requestItems) throws JSONException;

    protected class LoadTask extends AsyncTask<Void, Void, ArrayList> {
        protected ResultCallback callback;
        protected List requestItems;

        protected Exception error;

        public LoadTask(ResultCallback callback, List requestItems) {
            this.callback = callback;
            this.requestItems = requestItems;
            // Set on the calling thread as soon as the task is built, before it runs.
            PagedList.this.loading = true;
        }
        protected ArrayList fetch(Void... voids) {
            ArrayList result = null;

            try {
                result = fetchItems(requestItems);
            } catch (Exception e) {
                error = e;
            }
            return result;
        }

        protected void deliver(ArrayList result) {
            int error = 0;
            ArrayList newItems = null;
            if (this.error == null) {
                newItems = mergeItems(result);
            } else {
                try {
                    // An ApiException gives its status; any other exception fails the cast and
                    // gives -1, and success leaves 0.
                    error = ((ApiException) this.error).status;
                } catch (Exception e) {
                    error = -1;
                }
            }
            // Cleared before listeners run, so they can start the next load at once.
            loading = false;

            if (callback != null) {
                callback.onResult(result, newItems, error);
            }
            if (getTargetKey() != null) {
                // Listeners read "error", "result" and "new_item"; the lists are null on failure.
                Bundle data = new Bundle();
                data.putInt("error", error);
                data.putParcelableArrayList("result", result);
                data.putParcelableArrayList("new_item", newItems);

                EventBus.getInstance().dispatch(getTargetKey(), PagedList.this, data);
            }

        }
        @Override
        protected ArrayList doInBackground(Void... voids) {
            return fetch(voids);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            deliver(result);
        }
    }
}
