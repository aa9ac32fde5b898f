/*
 * Lets the signed-in member change their avatar, name and about-me text, starting from the values
 * held by SessionManager. The avatar can come from the camera, the gallery or Instagram. Those
 * sources report back through onActivityResult or onInstagramImageSelected, which set imageUri and
 * profileAvatarChanged. Saving happens on back press: sendChangesToServer builds a multipart
 * request that holds only the fields that differ from the stored member. If nothing differs, the
 * fragment closes at once; if a request starts, it stays open until a callback closes it.
 */
package com.brisatix.fragments.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brisatix.R;
import com.brisatix.activities.InstagramWebViewActivity;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.fragments.SimpleHeaderFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.InstagramImagesResponse;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.InstagramImagesGetter;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.ImageHelper;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.widgets.InstagramGalleryWidget;
import com.brisatix.widgets.InstagramGalleryWidget_;
import com.brisatix.widgets.PhotoChooserWidget;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

@EFragment(R.layout.fragment_edit_profile)
public class EditProfileFragment extends BaseFragment implements PhotoChooserWidget.PhotoChooserListener, InstagramGalleryWidget.OnInstagramImageSelectedCallback {

    /**
     * Request code shared by the camera and gallery intents, so onActivityResult handles both in
     * one branch.
     */
    public final static int PICK_IMAGE = 14;

    @ViewById
    protected ImageView avatar;
    @ViewById
    protected EditText username;
    @ViewById
    protected EditText email;
    @ViewById
    protected EditText aboutMe;
    @ViewById
    protected TextView aboutMeLabel;

    /**
     * Kept so later callbacks (a picked image, an Instagram selection) can cancel the chooser
     * dialog.
     */
    private Dialog photoChooserDialog = null;
    private Dialog galleryDialog = null;
    /**
     * Source of the new avatar; sendChangesToServer reads it only when profileAvatarChanged is
     * also true.
     */
    private Uri imageUri = null;
    private boolean profileAvatarChanged = false;
    private MemberObject member = null;
    /**
     * True from the start of an update request until one of its callbacks runs; onBackPressed
     * reads it so a second back press closes the screen instead of sending again.
     */
    private boolean changesSending = false;
    private MultipartTypedOutput changes = null;

    @AfterViews
    protected void init() {
        // Reset each time the views are injected, so an avatar change from an earlier visit is not
        // sent again.
        profileAvatarChanged = false;
        member = SessionManager.getInstance().getMember();

        ImageLoader.getInstance().displayImage(member.getAvatar(), avatar, Utilities.getRoundedImageOptions(getActivity(), avatar.getWidth()), Utilities.getSimpleImageListener(getContext(), avatar.getWidth()));
        username.setText(member.getName());
        // Email is only shown; sendChangesToServer never compares or sends it.
        email.setText(member.email);
        aboutMe.setText(member.aboutMe);
    }

    @Click({R.id.avatar, R.id.avatarLabel})
    protected void avatar() {
        // The chooser dialog opens only when MainActivity's write-permission check returns true;
        // otherwise the tap does nothing here.
        if(((MainActivity) getActivity()).checkWritePermissions()) {
            photoChooserDialog = Utilities.createPhotoChooserDialog(getActivity(), this);
            photoChooserDialog.show();
        }
    }

    @Click
    protected void aboutMeLabel() {
        aboutMe.requestFocus();
        // Puts the cursor after the existing text before the keyboard is shown.
        aboutMe.setSelection(aboutMe.length());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.showSoftInput(aboutMe, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery pick returns its image in getData(); when getData() is null, the else branch
        // asks a Utilities helper to build the URI from the intent and the current imageUri.
        if (requestCode == PICK_IMAGE && resultCode == getActivity().RESULT_OK) {
            if (data != null && data.getData() != null) {
                imageUri = Uri.parse(data.getData().toString());
                ImageLoader.getInstance().displayImage(data.getData().toString(), avatar, Utilities.getRoundedImageOptions(getActivity(), avatar.getWidth()));
            } else {
                imageUri = Utilities.createUriFromPhotoIntentForHtcDesireHD(getActivity(), data, imageUri);
                // The helper may return null, which leaves the preview unchanged;
                // profileAvatarChanged is still set below, but sendChangesToServer then adds no
                // photo because imageUri is null.
                if (imageUri != null)
                    ImageLoader.getInstance().displayImage(imageUri.toString(), avatar, Utilities.getRoundedImageOptions(getActivity(), avatar.getWidth()));
            }

            profileAvatarChanged = true;
            // Closes the chooser dialog that started the camera or gallery intent.
            onCancel();
        } else if(requestCode == InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE && data != null && data.getStringExtra(InstagramWebViewActivity.IMAGES_DATA_RESULT_NAME) != null) {
                // This branch checks only the request code and a non-null extra, not the result
                // code; the extra is image JSON parsed with Gson and shown in the gallery dialog.
                String imagesJson = data.getStringExtra(InstagramWebViewActivity.IMAGES_DATA_RESULT_NAME);
                InstagramImagesResponse resp = new Gson().fromJson(imagesJson, InstagramImagesResponse.class);
                showImageDialogChooser(resp);
        }
    }

    @Override
    public void onFragmentSelected() {

    }

    @Override
    public boolean onBackPressed() {
        // The keyboard is hidden first in both paths, because the fragment may close right away.
        Utilities.hideSoftKeyboard(getActivity());

        // A back press while a request is running closes the screen with the current session
        // member and does not wait; the request's callback still runs later.
        if (changesSending) {
            ((MainActivity) getActivity()).closeProgress();
            ((MainActivity) getActivity()).hideEditProfileFragment(SessionManager.getInstance().getMember());
        } else {
            // sendChangesToServer returns true only when it started a request, and then the
            // fragment stays open until the callback hides it. With no changes or a refused
            // canPerformAction it returns false, and the fragment closes here.
            if (!sendChangesToServer()) {
                ((MainActivity) getActivity()).hideEditProfileFragment(SessionManager.getInstance().getMember());
            }
        }

        // Back is always consumed by this fragment.
        return true;
    }

    public SimpleHeaderFragment.SimpleHeaderBuilder getHeaderData(Context context) {
        return new SimpleHeaderFragment.SimpleHeaderBuilder()
                .setTitle(context.getString(R.string.edit_profile_label))
                .setBackBtnWithArrow(true);
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public void onInstagramImageSelected(String imagePath) {
        // The picked path is used at once as the preview. After the image loads, it is replaced by
        // a temp-file path, and only then is profileAvatarChanged set. A load that never completes
        // leaves the flag unchanged, so no photo is sent.
        imageUri = Uri.parse(imagePath);
        ImageLoader.getInstance().displayImage(imagePath, avatar, Utilities.getRoundedImageOptions(getActivity(), avatar.getWidth()), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The loaded bitmap is written to the temp file that sendChangesToServer later
                // scales and uploads.
                ImageHelper.saveBmpToTempFile(loadedImage);
                EditProfileFragment.this.imageUri = Uri.parse(ImageHelper.getTempImageFilepath());
                profileAvatarChanged = true;
            }
        });

        // The gallery dialog was opened from the chooser, so both are closed once a picture is
        // chosen.
        if(galleryDialog != null && galleryDialog.isShowing())
            galleryDialog.cancel();

        if(photoChooserDialog != null && photoChooserDialog.isShowing())
            photoChooserDialog.cancel();
    }

    @Override
    public void onTakePhoto() {
        Intent getPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(Intent.createChooser(getPictureIntent, "Select Picture"), PICK_IMAGE);
    }

    @Override
    public void onFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    @Override
    public void onFromInstagram() {
        // A non-empty stored "instagram_object" means the images can be fetched directly.
        // Otherwise the Instagram web view is started, and its result comes back in
        // onActivityResult under IMAGES_DATA_RESULT_CODE.
        if(SPHelper.getData(getActivity(), "instagram_object") != null && !SPHelper.getData(getActivity(), "instagram_object").isEmpty()) {
            showProgress();
            // Only the getter instance is created here; handleResult receives the JSON string and
            // closes the progress shown just above.
            new InstagramImagesGetter(getActivity()) {
                @Override
                public void handleResult(String resultData) {
                    InstagramImagesResponse resp = new Gson().fromJson(resultData, InstagramImagesResponse.class);
                    showImageDialogChooser(resp);
                    EditProfileFragment.this.closeProgress();
                }
            };
        }
        else {
            Intent webView = new Intent(getActivity(), InstagramWebViewActivity.class);
            startActivityForResult(webView, InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE);
        }
    }

    @Override
    public void onCancel() {
        // Also called after a camera or gallery result, so it must tolerate a dialog that is
        // already closed or was never made.
        if(photoChooserDialog != null && photoChooserDialog.isShowing())
            photoChooserDialog.cancel();
    }

    private void showImageDialogChooser(InstagramImagesResponse images) {
        // Passing this as the listener routes the tapped image to onInstagramImageSelected; each
        // call makes a new Dialog and overwrites galleryDialog.
        InstagramGalleryWidget galleryWidget = InstagramGalleryWidget_.build(getActivity());
        galleryWidget.setData(images, this);
        galleryDialog = new Dialog(getActivity());
        galleryDialog.setContentView(galleryWidget);
        galleryDialog.show();
    }

    private boolean sendChangesToServer() {
        // A fresh multipart body on each call; its part count decides below whether anything is
        // sent.
        changes = new MultipartTypedOutput();

        if (profileAvatarChanged && imageUri != null) {
            // The photo part is a scaled copy of the file at imageUri, labelled image/jpg.
            changes.addPart("photo", new TypedFile("image/jpg", ImageHelper.getScaledImageFile(getActivity(), imageUri)));
        }

        // Requires member.getName() to be non-null; the name part is sent only when the text
        // differs.
        if (!member.getName().equals(username.getText().toString())) {
            changes.addPart("username", new TypedString(username.getText().toString()));
        }

        // A member without aboutMe shows an empty field, so that counts as unchanged.
        if (!(member.aboutMe == null ? "" : member.aboutMe).equals(aboutMe.getText().toString())) {
            changes.addPart("about_me", new TypedString(aboutMe.getText().toString()));
        }

        // For example, if only the username changed there is 1 part and a request is sent; with 0
        // parts the method returns false and the screen just closes.
        if(changes.getPartCount() > 0) {
            // When canPerformAction refuses, nothing is sent and false tells onBackPressed to
            // close without saving.
            if(SessionManager.getInstance().canPerformAction((MainActivity)getActivity())) {
                changesSending = true;
                ((MainActivity) getActivity()).showProgress();

                BrisatixModel.getInstance().brisatixApi.updateProfile(changes, (AbstractCallback) new MyCallback<Object>(getActivity()) {
                    @Override
                    public void onSuccess(Object o, boolean fromCache) {
                        // The update request never carries email, so the session member's email is
                        // copied over before the result is stored as the session member.
                        me.email = SessionManager.getInstance().getMember().email;
                        SessionManager.getInstance().setMember(me);
                        ((MainActivity) EditProfileFragment.this.getActivity()).hideEditProfileFragment(SessionManager.getInstance().getMember());
                        changesSending = false;
                        ((MainActivity) EditProfileFragment.this.getActivity()).closeProgress();
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        // Only an error under the "general" key is shown to the user, on the
                        // username field; errors under other keys are dropped.
                        for (String key : error.errors.keySet()) {
                            if (key.equalsIgnoreCase("general"))
                                username.setError(error.errors.get(key));
                        }

                        changesSending = false;
                        ((MainActivity) EditProfileFragment.this.getActivity()).closeProgress();
                    }

                    @Override
                    public boolean onUnknownError(RetrofitError error) {
                        // Clears the sending flag and the progress so the user can press back
                        // again, and the fragment stays open.
                        changesSending = false;
                        ((MainActivity) EditProfileFragment.this.getActivity()).closeProgress();
                        return false;
                    }
                });
                // True tells onBackPressed to keep the fragment open until a callback hides it.
                return true;
            }
            else {
                return false;
            }

        }
        else {
            return false;
        }
    }

    @Override
    public String getFragmentTag() {
        return "editProfileFragment";
    }

}
