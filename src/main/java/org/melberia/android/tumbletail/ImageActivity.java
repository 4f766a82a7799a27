/*
 * Full-screen viewer for one Photo, passed in as the "photo" parcelable extra. The activity hides
 * the window chrome and hosts a PhotoFragment. The fragment shows the largest cached size at once.
 * Otherwise it loads the largest size, falling back to the second largest when that load ends in
 * status -255. GIFs are first shown as a still bitmap, then animated by a GifPlayer that pushes
 * frames to onFrame. Every asynchronous callback checks that the fragment still belongs to an
 * ImageActivity before touching views.
 */
package org.melberia.android.tumbletail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.core.ApiException;
import app.core.SimpleDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.tumblr.timeline.Photo;
import app.tumblr.timeline.PhotoSize;
import org.melberia.android.common.DiskCache;
import org.melberia.android.common.GifPlayer;
import org.melberia.android.common.RemoteImage;

public class ImageActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compose);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().hide();

        Bundle args = new Bundle();
        // The extra is copied into fragment arguments so the fragment reads the photo from its own
        // Bundle.
        args.putParcelable("photo", getIntent().getParcelableExtra("photo"));
        Fragment f = new PhotoFragment();
        f.setArguments(args);
        // Replacing android.R.id.content puts the fragment over the compose layout just set.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
    }

    public static class PhotoFragment extends Fragment implements GifPlayer.FrameListener {
        private Photo photo;
        private ImageView imageView;
        private ProgressBar progressBar;
        private GifPlayer player;

        private void showImage(RemoteImage image) {
            // The still bitmap goes up first so something is visible while a GIF decodes.
            imageView.setImageBitmap(image.loadBitmap(-1));
            if (image.isGif()) {
                progressBar.setVisibility(View.VISIBLE);
                GifPlayer.load(image.getCachedFile(),
                        new GifPlayer.LoadCallback() {
                            @Override
                            public void onLoaded(DiskCache.CacheEntry entry) {
                                // Once the fragment is detached, getActivity is not an
                                // ImageActivity, so a late load result is ignored.
                                Context context = getActivity();
                                if (context instanceof ImageActivity) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // A null entry just hides the spinner and leaves the still
                                    // image in place.
                                    if (entry != null) {
                                        player = new GifPlayer(entry);
                                        player.setTarget(PhotoFragment.this);
                                        player.restart();
                                    }
                                }
                            }
                        });
            }
        }

        @Override
        public void onDestroy() {
            // Stopping the player and clearing its target keeps frames from reaching the view
            // after destroy.
            if (player != null) {
                player.stop();
                player.setTarget(null);
                player = null;
            }
            super.onDestroy();
        }

        @Override
        public void onFrame(Bitmap bmp) {
            imageView.setImageBitmap(bmp);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.image_view, container, false);
            photo = getArguments().getParcelable("photo");
            imageView = (ImageView)view.findViewById(R.id.image);
            progressBar = (ProgressBar)view.findViewById(R.id.progress);

            PhotoSize image;
            // Priority: largest size if cached, then second largest if cached, otherwise a network
            // load of the largest.
            if (photo.largestSize.isCached())
                image = photo.largestSize;
            else if (photo.secondLargestSize.isCached())
                image = photo.secondLargestSize;
            else
            {
                // show the medium size while the large one loads
                if (photo.mediumSize.isCached()) {
                    // The medium size, if cached, serves as a placeholder during the load.
                    imageView.setImageBitmap(photo.mediumSize.loadBitmap(-1));
                }
                progressBar.setVisibility(View.VISIBLE);
                photo.largestSize.load(new RemoteImage.LoadListener() {
                    @Override
                    public void onResult(RemoteImage img, Exception error) {
                        final Context context = getActivity();
                        if (context instanceof ImageActivity) {
                            // A load that succeeds but leaves nothing cached is ApiException -255,
                            // as in CachedImageView.
                            if (error == null && !img.isCached()) {
                                error = new ApiException(-255, null);
                            }
                            // Status -255, including the converted case above, switches to the
                            // second-largest size. Any other error is shown as is.
                            if ((error instanceof ApiException)
                                    && ((ApiException)error).status==-255) {
                                photo.secondLargestSize.load(new RemoteImage.LoadListener() {
                                    @Override
                                    public void onResult(RemoteImage img2, Exception error2) {
                                        Context context = getActivity();
                                        if (context instanceof ImageActivity) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            if (error2 != null)
                                                SimpleDialog.showException(context, getFragmentManager(), context.getString(R.string.generic_error), error2);
                                            else
                                            {
                                                // Goes through showImage, so a GIF at this size is
                                                // animated too.
                                                showImage(photo.secondLargestSize);
                                            }
                                        }
                                    }
                                });
                            } else {
                                progressBar.setVisibility(View.INVISIBLE);
                                if (error != null)
                                    SimpleDialog.showException(context, getFragmentManager(), context.getString(R.string.generic_error), error);
                                else
                                {
                                    showImage(photo.largestSize);
                                }
                            }
                        }
                    }
                });
                // Returns before showImage runs; the load callbacks display the image later.
                return view;
            }
            showImage(image);
            return view;
        }
    }

}
