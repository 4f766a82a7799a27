/*
 * Shows a list of blogs from an OffsetRequest through PostAdapter. The request fetches followers
 * of the blog named by the "host" argument, or the current account's followings when that argument
 * is absent. onCreateView builds the request, registers the fragment on EventBus under the
 * request's target key and starts a reload. onEvent then hides the progress indicators and either
 * redraws the list or reports the error code. Scrolling to the end calls loadMore,
 * swipe-to-refresh reloads with its own callback, and a tap opens a TimelineFragment for that
 * blog. onDestroyView unregisters the fragment and nulls the view fields.
 */
package org.melberia.android.tumbletail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.core.EventBus;
import app.core.PagedList;
import app.tumblr.timeline.TumblrApi;
import app.tumblr.timeline.Blog;
import app.tumblr.timeline.FollowersRequest;
import app.tumblr.timeline.FollowingsRequest;
import app.tumblr.timeline.OffsetRequest;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.melberia.android.common.CachedImageView;

public class PostListFragment extends LoggingFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, EventBus.BusListener {
	
	/**
	 * Holds a row's two child views so a recycled row skips the findViewById lookups.
	 */
	static class PostViewHolder {
		CachedImageView image;
		TextView title;
	}
	
	public class PostAdapter extends BaseAdapter {
		
		
		/**
		 * The adapter reads sizes and items straight from this request, so notifyDataSetChanged is
		 * enough after it loads more.
		 */
		private OffsetRequest items;
		private LayoutInflater inflater;
		public PostAdapter(Activity a, OffsetRequest items) {
			this.items = items;
			inflater = (LayoutInflater)
					a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public OffsetRequest getItems() {
			return items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so onItemClick finds the blog by position instead of by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			PostViewHolder holder;
			if (view == null) {
				view = inflater.inflate(LayoutResourceIds.blogListItem, parent, false);
				holder = new PostViewHolder();
				holder.image = (CachedImageView)view.findViewById(ViewResourceIds.avatarImage);
				holder.title = (TextView)view.findViewById(ViewResourceIds.nameText);
				view.setTag(holder);
			} else {
				// A recycled view without a tag gets a holder built the same way as a fresh row.
				holder = (PostViewHolder)view.getTag();
				if (holder == null) {
					holder = new PostViewHolder();
					holder.image = (CachedImageView)view.findViewById(ViewResourceIds.avatarImage);
					holder.title = (TextView)view.findViewById(ViewResourceIds.nameText);
					view.setTag(holder);
				}
			}
			Blog item = (Blog)items.getItem(position);
			holder.title.setText(item.title);
			holder.image.setImage(null);
			holder.image.setImage(item.avatar);
			return view;
		}
	}
	
	private PostAdapter adapter;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;

	
	private void loadMore() {
		// onScroll keeps firing while the end is visible, so this guard stops a second request
		// while one is still loading.
		if (adapter.getItems().isLoading()) return;
		adapter.getItems().load(null);
		adapter.notifyDataSetChanged();
		refreshLayout.setRefreshing(true);
	}
	
	@Override
	public void onDestroyView() {
		// This must run before adapter is nulled, because the target key comes from the adapter's
		// request.
		EventBus.getInstance().unregister(
				adapter.getItems().getTargetKey(),
				this);
		listView.setAdapter(null);
		listView.setOnScrollListener(null);
		listView.setOnItemClickListener(null);
		refreshLayout.setOnRefreshListener(null);
		adapter = null;
		progressBar = null;
		refreshLayout = null;
		listView = null;
		super.onDestroyView();
	}
	
	/**
	 * Shows both the progress bar and the refresh spinner, and onEvent hides both.
	 */
	public void reload() {
		if (adapter.getItems().isLoading()) return;
		adapter.getItems().reload(null);
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.VISIBLE);
		refreshLayout.setRefreshing(true);
	}
	
	@Override
	public void onEvent(String target, Object item, Bundle bundle) {
		// A missing "error" key counts as success (0), and on success newItems must be present.
		int errorCode = bundle.getInt("error", 0);
		ArrayList newItems = bundle.getParcelableArrayList("new_item");
		progressBar.setVisibility(View.INVISIBLE);
		refreshLayout.setRefreshing(false);
		if (errorCode == 0) {
			// The list is redrawn only when the page actually added rows.
			if (newItems.size() > 0) {
				adapter.notifyDataSetChanged();
			}		
		} else {
			if (this.getActivity() instanceof MainActivity) {
				((MainActivity)this.getActivity()).showErrorCode(errorCode);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutResourceIds.blogList, container, false);
		progressBar = (ProgressBar)view.findViewById(ViewResourceIds.progressBar);
		refreshLayout
			= (SwipeRefreshLayout)view.findViewById(ViewResourceIds.swipeRefresh);
		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light
				);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull during a load in progress is ignored and starts no second request.
				if (adapter.getItems().isLoading()) {
					return;
				}
				refreshLayout.setRefreshing(true);
				adapter.getItems().reload(new PagedList.ResultCallback() {
					
					@Override
					public void onResult(ArrayList result, ArrayList newItem,
							int errorCode) {
						// The view may be gone by now: then there is nothing to update.
						if (refreshLayout == null) {
							return;
						}
						refreshLayout.setRefreshing(false);
						if (errorCode == 0) {
							adapter.notifyDataSetChanged();
						} else {
							if (PostListFragment.this.getActivity() 
									instanceof MainActivity) {
								((MainActivity)PostListFragment.this.getActivity())
									.showErrorCode(errorCode);
							}
						}
					}
				});
			}
		});
		// getArguments() must be non-null; without "host" the list shows the account's followings.
		String host = getArguments().getString("host");
		OffsetRequest items = null;
		if (host != null) {
			items = new FollowersRequest(host, TumblrApi.getCurrentAccount(getActivity()).token);
		} else {
			items = new FollowingsRequest(TumblrApi.getCurrentAccount(getActivity()).token);
		}
		adapter = new PostAdapter(getActivity(), items);
		// Registration happens before the first reload is started, so its result event has a
		// listener.
		EventBus.getInstance().register(items.getTargetKey(), this);
		listView = (ListView)view.findViewById(ViewResourceIds.listView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		reload();
		return view;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fetch the next page once the end of the list is visible
		if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
			loadMore();
		}
	}


	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		FragmentActivity a = getActivity();
		if (a instanceof MainActivity) {
			// The position indexes the request directly, since the list has no header rows.
			Blog blog = (Blog)adapter.getItems().getItem(position);
			Fragment fragment = new TimelineFragment();
			Bundle args = new Bundle();
			// The new fragment receives the blog's host, name and avatar, and needs_bloginfo is
			// set to true.
			args.putString("class", "blog");
			args.putString("blog", blog.host);
			args.putString("type", "all");
			args.putString("name", blog.name);
			args.putParcelable("avater", blog.avatar);
			args.putBoolean("needs_bloginfo", true);
			fragment.setArguments(args);
			((MainActivity)a).pushFragment(fragment);
		}
	}

}
