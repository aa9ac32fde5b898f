/*
 * Runs the second recording step, where the user adds a required title, an optional description
 * and a cover image to the audio file passed in through setAudioFile. doneBtn then starts the
 * upload through FileDownloaderHelper and closes the flow through cancelRecording. Tapping the
 * image opens a chooser with camera, gallery or Instagram. Camera and gallery are launched from
 * the parent fragment, which forwards their results to onActivityResult here. Instagram images
 * come either from InstagramImagesGetter or from a web-view activity and are shown in a gallery
 * dialog. Each chosen image loads through ImageLoader into onImageSelected, which keeps the
 * bitmap, saves it to a temp file that becomes imageUri, and paints a blurred copy as a backdrop.
 * init and onFragmentSelected redraw that backdrop from loadedImage.
 */
package com.brisatix.fragments.recording;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.brisatix.R;
import com.brisatix.activities.InstagramWebViewActivity;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.objects.InstagramImagesResponse;
import com.brisatix.utilities.InstagramImagesGetter;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.utilities.helpers.ImageHelper;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.utilities.views.Blur;
import com.brisatix.widgets.InstagramGalleryWidget;
import com.brisatix.widgets.InstagramGalleryWidget_;
import com.brisatix.widgets.PhotoChooserWidget;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_recording_step2)
public class RecordStep2Fragment extends BaseFragment implements PhotoChooserWidget.PhotoChooserListener, InstagramGalleryWidget.OnInstagramImageSelectedCallback {

	@ViewById
	protected ImageView			backBtn;
	@ViewById
	protected Button			doneBtn;
	@ViewById
	protected EditText			title;
	@ViewById
	protected ImageView			imageBg;
	@ViewById
	protected ImageView			image;
	@ViewById
	protected EditText			description;

	private File				audioFile			= null;
	private Bitmap				loadedImage			= null;
	private Uri					imageUri			= null;
	private long				duration			= 0;
	/**
	 * Captured in onResume; onImageSelected passes it to the blur, so blurring depends on the
	 * fragment having resumed at least once.
	 */
	private Context				context			    = null;
	private Dialog				galleryDialog		= null;

	private Dialog					photoChooserDialog	= null;

	/**
	 * Request code shared by camera and gallery picks; RecordingContainerFragment checks it before
	 * forwarding results here.
	 */
	public static final int		PICK_IMAGE			= 13;
	private BaseActivity.RecordingCallbacks				recordingCallbacks;

	/**
	 * Shared completion handler for every image source, so all of them end with the same bitmap,
	 * temp file and backdrop.
	 */
	private ImageLoadingListener	onImageSelected     = new ImageLoadingListener() {
															@Override
															public void onLoadingStarted(String imageUri, View view) { }
															@Override
															public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
															@Override
															public void onLoadingComplete(String imageUris, View view, Bitmap loadedImage)
															{
																ImageHelper.saveBmpToTempFile(loadedImage);
																// imageUri is replaced by the temp file's path, so
																// the upload uses the decoded bitmap saved by
																// ImageHelper rather than the picked source.
																imageUri = Uri.parse(ImageHelper.getTempImageFilepath());
																RecordStep2Fragment.this.loadedImage = loadedImage;
																image.setScaleType(ImageView.ScaleType.CENTER_CROP);
									
			try {
				if (loadedImage != null) {
					// Apply the graphic effect using the input image
					BitmapDrawable bmpBg = null;
					// Blur radius 15. The alpha of 125 out of 255 leaves the blurred copy about
					// half opaque over the blur_effect_color background.
					bmpBg = new BitmapDrawable(getResources(), Blur.fastblur(context, loadedImage, 15));
					if (bmpBg != null) {
						bmpBg.setAlpha(125);
						imageBg.setBackgroundResource(R.color.blur_effect_color);
						imageBg.setImageDrawable(bmpBg);
					}
				}
			} catch (Exception ex) {	}
								
															}
															@Override
															public void onLoadingCancelled(String imageUri, View view) { }
														};
	
	@AfterViews
	protected void init()
	{
		// With no image kept from an earlier pass, the backdrop is cleared. Otherwise it is
		// rebuilt because the views are new.
		if (loadedImage==null) {
			imageBg.setBackgroundResource(0);
		} else {
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			BitmapDrawable bmpBg = new BitmapDrawable(getResources(), Blur.fastblur(getActivity(), loadedImage, 15));
			bmpBg.setAlpha(125);
			imageBg.setBackgroundResource(R.color.blur_effect_color);
			imageBg.setImageDrawable(bmpBg);
			image.setImageBitmap(loadedImage);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		context = getActivity();
	}

	public void setAudioFile(File audioFile, final long duration)
	{
		this.audioFile = audioFile;
		this.duration = duration;
	}

	@Click
	protected void doneBtn()
	{
		if (isValid())
		{
			// Needs setAudioFile and setRecordingCallbacks to have been called first. Only the
			// file's name is passed, the long duration is narrowed to int, and a null imageUri
			// sends no image.
			FileDownloaderHelper.getInstance().startUploading((MainActivity) getActivity(), audioFile.getName(), imageUri, title.getText().toString(), (int) duration, description.getText().toString());
			recordingCallbacks.cancelRecording();
		}
	}

	private boolean isValid()
	{
		boolean valid = true;

		// Only the title is checked; an empty description is accepted.
		if (title.getText().toString().isEmpty())
		{
			valid = false;
			title.setError(getString(R.string.FIELD_CANT_BE_EMPTY));
		}

		return valid;
	}

	public void setRecordingCallbacks(final BaseActivity.RecordingCallbacks recordingCallbacks)
	{
		this.recordingCallbacks = recordingCallbacks;
	}

	public void clearData()
	{
		// A null title means the views do not exist yet, so nothing is reset. Only the title and
		// the two image backgrounds are cleared here.
		if (title != null)
		{
			title.setText("");
			imageBg.setBackgroundResource(0);
			image.setBackgroundResource(0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK)
		{
			// When the result carries no data URI,
			// Utilities.createUriFromPhotoIntentForHtcDesireHD is asked for one and is given the
			// current imageUri.
			if (data != null && data.getData() != null) {
				imageUri = data.getData();
			} else {
				imageUri = Utilities.createUriFromPhotoIntentForHtcDesireHD(getActivity(), data, imageUri);	
			}
			
			if (imageUri != null)
				ImageLoader.getInstance().displayImage(imageUri.toString(), image,  onImageSelected);
			
			// Closes the chooser dialog once a pick succeeds, whether or not the image loads.
			onCancel();
		}
		else if (requestCode == InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE && data != null)
		{
			String imagesJson = data.getStringExtra(InstagramWebViewActivity.IMAGES_DATA_RESULT_NAME);
			// The web-view activity returns the images as a JSON string extra, which Gson maps to
			// InstagramImagesResponse for the gallery dialog.
			InstagramImagesResponse resp = new Gson().fromJson(imagesJson, InstagramImagesResponse.class);
			showImageDialogChooser(resp);
		}
	}

	@Click
	protected void backBtn()
	{
		Utilities.hideSoftKeyboard(getActivity());
		getActivity().onBackPressed();
	}

	@Click
	protected void image()
	{
		// Drops the previous choice before the chooser opens, so cancelling the chooser leaves no
		// image for the upload.
		imageUri = null;
		loadedImage = null;
		System.gc();
		photoChooserDialog = Utilities.createPhotoChooserDialog(getActivity(), this);
		photoChooserDialog.show();
	}

	@Override
	public void onFragmentSelected()
	{
		if (getActivity() != null)
		{
			// Reselecting the step either clears the backdrop or rebuilds it and the image from
			// the kept bitmap, because they may have been reset by clearData.
			if (imageBg!=null && loadedImage==null) {
				imageBg.setBackgroundResource(0);
			} else if (image != null && loadedImage !=null) {
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				BitmapDrawable bmpBg = new BitmapDrawable(getResources(), Blur.fastblur(getActivity(), loadedImage, 15));
				bmpBg.setAlpha(125);
				imageBg.setBackgroundResource(R.color.blur_effect_color);
				imageBg.setImageDrawable(bmpBg);
				image.setImageBitmap(loadedImage);
			}
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// Returns false, leaving back handling to the caller.
		return false;
	}

	@Override
	public boolean playerFooterShouldBeVisible()
	{
		return false;
	}

	@Override
	public void onInstagramImageSelected(String image)
	{
		ImageLoader.getInstance().displayImage(image.toString(), this.image, onImageSelected);

		// Both dialogs are closed, because an Instagram pick can come from either the gallery
		// dialog or the chooser.
		if (galleryDialog != null && galleryDialog.isShowing())
		{
			galleryDialog.cancel();
		}

		if (photoChooserDialog != null && photoChooserDialog.isShowing())
		{
			photoChooserDialog.cancel();
		}
	}

	@Override
	public void onTakePhoto()
	{
		Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		// Started from the parent fragment, so the result reaches RecordingContainerFragment,
		// which forwards it back here.
		getParentFragment().startActivityForResult(Intent.createChooser(takePhotoIntent, "Select Picture"), PICK_IMAGE);
	}

	@Override
	public void onFromGallery()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		getParentFragment().startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
	}

	@Override
	public void onFromInstagram()
	{
		// A non-empty stored "instagram_object" selects fetching the images directly. Otherwise
		// the web-view activity is opened, and its result returns with IMAGES_DATA_RESULT_CODE.
		if (SPHelper.getData(getActivity(), "instagram_object") != null && !SPHelper.getData(getActivity(), "instagram_object").isEmpty())
		{
			// get Instagram Images
			showProgress();

			new InstagramImagesGetter(getActivity()) {

				@Override
				public void handleResult(String resultData)
				{
					InstagramImagesResponse resp = new Gson().fromJson(resultData, InstagramImagesResponse.class);
					showImageDialogChooser(resp);

					closeProgress();
				}
			};
		}
		else
		{
			Intent webView = new Intent(getActivity(), InstagramWebViewActivity.class);
			startActivityForResult(webView, InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE);
		}

	}

	@Override
	public void onCancel()
	{
		if (photoChooserDialog != null && photoChooserDialog.isShowing())
		{
			photoChooserDialog.cancel();
		}
	}
	
	private void showImageDialogChooser(final InstagramImagesResponse images)
	{
		// The widget reports picks back through onInstagramImageSelected. The dialog is kept in
		// galleryDialog so that method can close it.
		InstagramGalleryWidget galleryWidget = InstagramGalleryWidget_.build(getActivity());
		galleryWidget.setData(images, this);
		galleryDialog = new Dialog(getActivity());
		galleryDialog.setContentView(galleryWidget);
		galleryDialog.show();
	}

	@Override
	public String getFragmentTag()
	{
		return "RecordStep2Fragment";
	}
}
