/*
 * Hosts a gallery of saved pictures in a side drawer: thumbnails load asynchronously into a grid,
 * and an empty view is toggled whenever the adapter's count changes. The host activity calls setUp
 * with the drawer, the fragment container id and a background view; until then the drawer queries
 * report closed. The drawer listener fades the background as the drawer slides and notifies the
 * host on open and close. The shared adapter is changed by the thumbnail load, the preview
 * results, the import chain and the options menu (delete selected, import), so each of them
 * re-checks the empty view afterwards.
 */
package co.torrotor.barkcam.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import co.torrotor.barkcam.R;
import co.torrotor.barkcam.activity.BarkActivity;
import co.torrotor.barkcam.activity.ImagePreviewActivity;
import co.torrotor.barkcam.activity.MainActivity;
import co.torrotor.barkcam.adapter.ImageAdapter;
import co.torrotor.barkcam.analytics.TrackingUtil;
import co.torrotor.barkcam.util.BitmapUtil;
import co.torrotor.barkcam.util.GetImageDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImageGalleryFragment extends Fragment {
	/**
	 * Bundle key saved in onSaveInstanceState and read in onActivityCreated to restore the
	 * background fade.
	 */
	private static final String EXTRA_DRAWER_OPEN  = "EXTRA_DRAWER_OPEN";

	private View mFragmentContainerView;
	private ImageAdapter mAdapter;
	private GridView mGallery;
	private View mEmptyView;
	private DrawerLayout mDrawerLayout;
	private View mSliderBackground;
	/**
	 * Request code for the storage read permission; the request goes through the activity, so the
	 * grant result arrives at the activity's permission callback rather than here.
	 */
	public static final int MY_PERMISSION_EXTERNAL_STORAGE = 43;

	private DrawerLayout.DrawerListener mDrawerListener;
	/**
	 * Cleared in onDetach.
	 */
	private GalleryDrawerCallbacks mCallbacks;

	public interface GalleryDrawerCallbacks{
		void onDrawerOpened();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// mSliderBackground is assigned in setUp, so this restore expects setUp to have run before
		// the activity finishes creating; an open drawer shows the background at full opacity.
		if(savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_DRAWER_OPEN)) {
			mSliderBackground.setAlpha(1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_DRAWER_OPEN, isDrawerOpen());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_image_gallery_drawer, container, false);
		Toolbar toolbar  = (Toolbar) rootView.findViewById(R.id.toolbar_gallery);
		mEmptyView      = rootView.findViewById(R.id.empty_view);

		((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

		ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeAsUpIndicator(ContextCompat.getDrawable(getActivity(), R.drawable.back_white));
		actionbar.setTitle(null);

		mGallery = (GridView) rootView.findViewById(R.id.gridview);
		mAdapter = new ImageAdapter(getActivity());

		mGallery.setAdapter(mAdapter);

		// The activity is passed weakly, and each callback re-checks that it still exists and is
		// not finishing before touching views.
		BitmapUtil.getInternalBitmapThumbs(new WeakReference<>(getActivity()), new BitmapUtil.GalleryImageListener() {
			@Override
			public void onGalleryImagesReceived(List<String> paths, List<Bitmap> images) {
				if(getActivity() != null && !getActivity().isFinishing()) {
					mAdapter.add(paths, images);
					// The count is checked after adding because the delivered lists may add
					// nothing.
					if(mAdapter.getCount() == 0) {
						mEmptyView.setVisibility(View.VISIBLE);
					} else {
						mEmptyView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onNoImagesFound() {
				if(getActivity() != null && !getActivity().isFinishing()) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
		});

		setupTOSAndPrivacy((TextView) rootView.findViewById(R.id.text_tos_privacy));

		return rootView;
	}

	/**
	 * Each clickable span covers the first occurrence of the tos or privacy string inside
	 * tos_privacy, so both must appear verbatim in the combined text for indexOf to give a valid
	 * range.
	 */
	private void setupTOSAndPrivacy(TextView textview) {
		Context context              = textview.getContext();
		String tosprivacy             = context.getString(R.string.tos_privacy);
		SpannableStringBuilder spanTxt = new SpannableStringBuilder(tosprivacy);

		String tos = context.getString(R.string.tos);
		spanTxt.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://company.example/terms-of-service"));
				startActivity(i);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Drops the default link underline while keeping the other link styling from
				// super.
				ds.setUnderlineText(false);
			}
		}, tosprivacy.indexOf(tos), tosprivacy.indexOf(tos) + tos.length(), 0);

		String privacy = context.getString(R.string.privacy);
		spanTxt.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://company.example/privacy-policy"));
				startActivity(i);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		}, tosprivacy.indexOf(privacy), tosprivacy.indexOf(privacy) + privacy.length(), 0);

		textview.setText(spanTxt, TextView.BufferType.SPANNABLE);
		// A highlight colour of 0 is fully transparent, so tapping a link does not tint it.
		textview.setHighlightColor(0);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
		textview.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Removing the previous listener before creating a new one keeps repeated setUp calls from
	 * stacking listeners on the same drawer.
	 */
	public void setUp(int fragmentId, final DrawerLayout drawerLayout, View backgroundView, final MainActivity callbacks) {
		mCallbacks = callbacks;
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout          = drawerLayout;
		mSliderBackground      = backgroundView;

		mDrawerLayout.removeDrawerListener(mDrawerListener);
		mDrawerListener = new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// slideOffset runs from 0 when closed to 1 when open, so a half-open drawer gives
				// the background alpha 0.5.
				mSliderBackground.setAlpha(slideOffset);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				mCallbacks.onDrawerOpened();
				callbacks.dimNavigation();

				new TrackingUtil.Event("App Screen Viewed")
						.prop("name", "gallery")
						.track();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				callbacks.dimNavigation();
				// Closing clears any selection, so reopening never starts in edit mode.
				mAdapter.unselectAllImages();
			}
		};

		mDrawerLayout.addDrawerListener(mDrawerListener);
		// The scrim is made transparent because the background view's alpha provides the fade
		// instead.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
	}

	/**
	 * Lets the host insert a picture directly; the gallery can no longer be empty afterwards, so
	 * the empty view is hidden.
	 */
	public void addImage(String path, Bitmap image) {
		mAdapter.add(path, image);
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * Callers may be off the main thread, so the adapter update is posted to the UI thread.
	 */
	public void onImageSaveFinished(final String path) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.onImageSaveFinished(path);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gallery, menu);
		// Item 0 of the gallery menu is visible only while the adapter is in edit mode.
		menu.getItem(0).setVisible(mAdapter.inEditMode());
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// In edit mode the home button only leaves edit mode; only outside it does it close
			// the drawer.
			case android.R.id.home:
				if(mAdapter.inEditMode()) {
					mAdapter.unselectAllImages();
				} else {
					closeDrawer();
				}
				break;

			// The selected count is used both to choose the plural form and as its format
			// argument, e.g. three selected images give the plural message filled with 3.
			case R.id.action_delete:
				((BarkActivity) getActivity()).showConfirmDialog(getString(R.string.delete_multi_title), getResources().getQuantityString(R.plurals.delete_multi_message, mAdapter.getSelectedCount(), mAdapter.getSelectedCount()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAdapter.deleteSelectedImages();
						// The empty view is shown once deletion leaves no images.
						if(mAdapter.getCount() == 0) {
							mEmptyView.setVisibility(View.VISIBLE);
						}
					}
				});
				break;

			case R.id.action_import:
				// Any selection is cleared before importing so edit mode does not linger.
				mAdapter.unselectAllImages();

				int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_EXTERNAL_STORAGE);

				// With the permission already granted the import starts at once; otherwise only
				// the request is made here.
				if (permissionCheck == PackageManager.PERMISSION_GRANTED){
					importPhoto();
				} else {
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_EXTERNAL_STORAGE);
				}
				break;

			default:
				break;
		}

		// Every branch falls through, so the return value is always whatever the superclass
		// returns.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the image preview screen
		if(requestCode == ImagePreviewActivity.REQUEST_CODE_IMAGE_PREVIEW) {
			// A newly created image is added and its preview opened at once; a deleted one is
			// removed and the empty view updated to match the remaining count.
			String path;
			switch(resultCode) {
				// An edited picture was saved as a new one
				case ImagePreviewActivity.RESULT_CODE_IMAGE_CREATED:
					path = data.getStringExtra(ImagePreviewActivity.EXTRA_PATH);
					mAdapter.add(path);
					mEmptyView.setVisibility(View.GONE);
					ImagePreviewActivity.startActivity(getActivity(), path);
					break;

				// Preview deleted
				case ImagePreviewActivity.RESULT_CODE_IMAGE_DELETED:
					path = data.getStringExtra(ImagePreviewActivity.EXTRA_PATH);
					mAdapter.remove(path);
					if(mAdapter.getCount() == 0) {
						mEmptyView.setVisibility(View.VISIBLE);
					} else {
						mEmptyView.setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	/**
	 * Chains picker dialog, bitmap load from the chosen path, save to internal storage, then a
	 * UI-thread adapter update; the progress dialog shown on selection is hidden only at the end
	 * of that chain, and a failed selection does nothing.
	 */
	public void importPhoto(){

		GetImageDialog.getInstance(new GetImageDialog.GetImageListener() {
			@Override
			public void onImageRetrieved(String imagePath) {
				((BarkActivity)getActivity()).showProgressDialog();
				BitmapUtil.getImageFromPath(new WeakReference<>(getActivity()), imagePath, new BitmapUtil.ImageListener() {
					@Override
					public void onImageReceived(Bitmap image) {
						BitmapUtil.saveToInternalStorage(new WeakReference<>(getActivity()), image, new BitmapUtil.OnPictureSavedListener() {
							@Override
							public void onPictureSaved(final String path, final Bitmap picture) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mAdapter.add(path, picture);
										// The new entry is marked as saved right after it is
										// added, since saving has already completed.
										mAdapter.onImageSaveFinished(path);
										mEmptyView.setVisibility(View.GONE);

										((BarkActivity)getActivity()).hideProgressDialog();
									}
								});
							}
						});
					}
				});
			}

			@Override
			public void onImageSelectionFailed() {
			}
		}).show(getFragmentManager(), ImageGalleryFragment.class.getSimpleName());
	}

	public boolean isDrawerOpen() {
		// Reports false before setUp has supplied the drawer.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void closeDrawer() {
		if(isDrawerOpen()) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	public void openDrawer() {
		if(!isDrawerOpen()) {
			// The drawer opens from the right edge, and the grid scrolls back to its first item.
			mDrawerLayout.openDrawer(Gravity.RIGHT);
			mGallery.setSelection(0);
		}
	}

}
