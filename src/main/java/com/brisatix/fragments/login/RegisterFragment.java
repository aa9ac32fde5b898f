/*
 * Builds the email sign-up screen: four validated text fields, a round avatar picker and a terms
 * line whose two parts open web pages. The avatar can come from the camera or the gallery, both
 * returning through onActivityResult under PICK_IMAGE. It can also come from Instagram, through a
 * web view activity or stored data, which ends in a gallery dialog whose pick arrives in
 * onInstagramImageSelected. Each avatar path ends by setting imageUri, which the done listener
 * reads when it submits the form. On success the callback stores the session and auto-login data
 * before handing off to LoginActivity.
 */
package com.brisatix.fragments.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brisatix.R;
import com.brisatix.activities.InstagramWebViewActivity;
import com.brisatix.activities.LoginActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.base.BrisatixApplication;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.AutoLoginObject;
import com.brisatix.objects.InstagramImagesResponse;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.InstagramImagesGetter;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.ImageHelper;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.utilities.views.EditTextWithValidation;
import com.brisatix.utilities.views.NoUnderlineSpan;
import com.brisatix.widgets.InstagramGalleryWidget;
import com.brisatix.widgets.InstagramGalleryWidget_;
import com.brisatix.widgets.PhotoChooserWidget;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

@EFragment(R.layout.fragment_register)
public class RegisterFragment extends BaseFragment implements PhotoChooserWidget.PhotoChooserListener, InstagramGalleryWidget.OnInstagramImageSelectedCallback {


    /**
     * Request code shared by the camera and gallery intents, so onActivityResult handles both
     * results the same way.
     */
    public static final int PICK_IMAGE = 12;
    /**
     * Avatar source read at submit time; null means signing up without an image. It is set from
     * the picked content Uri, from the fallback helper, or from the temp file written after an
     * Instagram image loads.
     */
    private Uri imageUri = null;
    @ViewById
    protected EditTextWithValidation password, email, name, username;
    @ViewById
    protected ImageView userAvatar;
    @ViewById
    protected TextView termsAndCondition;
    /**
     * Kept so onCancel and onInstagramImageSelected can close the chooser once a photo arrives; it
     * stays null until the avatar is first tapped.
     */
    private Dialog photoChooserDialog = null;
    /**
     * Instagram gallery dialog, kept only so it can be cancelled after a selection.
     */
    private Dialog galleryDialog = null;

    @AfterViews
    protected void init() {
        prepareTermsText();
        // In debug builds the fields are prefilled with fixed test values, so the form can be
        // submitted without typing.
        if (BrisatixApplication.isDebug(getActivity())) {
            name.setText("test");
            email.setText("test@test.com");
            username.setText("test");
            password.setText("test");
        }
    }

    @FocusChange({R.id.email, R.id.password, R.id.name, R.id.username})
    protected void onFocusLost(View view, boolean hasFocus) {
        // Validates a field when it loses focus so its error shows at once; the result is ignored
        // here, and validate() checks again on submit.
        if (!hasFocus && view instanceof EditTextWithValidation) {
            ((EditTextWithValidation) view).isValid();
        }
    }

    @Click
    protected void userAvatar() {
        // The chooser opens only when the activity's write-permission check returns true;
        // otherwise the tap does nothing in this method.
        if (((LoginActivity) getActivity()).checkWritePermissions()) {
            photoChooserDialog = Utilities.createPhotoChooserDialog(getActivity(), this);
            photoChooserDialog.show();
        }
    }

    /**
     * Opens the terms URL from resources in whatever app handles ACTION_VIEW; it is attached to
     * the first part of the terms text.
     */
    private ClickableSpan termsClick = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getString(R.string.terms_url)));
            RegisterFragment.this.startActivity(i);
        }
    };
    /**
     * Works like termsClick but opens the privacy URL, and is attached to the last part of the
     * text.
     */
    private ClickableSpan privacyClick = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getString(R.string.privacy_url)));
            RegisterFragment.this.startActivity(i);
        }
    };

    /**
     * Joins three strings into one line and marks ranges by their lengths. With terms "Terms",
     * ampersand " & " and privacy "Privacy", range 0–5 is white and opens the terms page. Range
     * 5–8 takes the hint color and is not clickable. Range 8–15 is white and opens the privacy
     * page.
     */
    private void prepareTermsText(){
        String terms = getString(R.string.terms_label);
        String ampersand = getString(R.string.ampersand);
        String privacy = getString(R.string.privacy_label);

        Spannable spannableTerms = new SpannableString(terms+ampersand+privacy);
        spannableTerms.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hint_color)),
                terms.length(),terms.length()+ampersand.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableTerms.setSpan(termsClick, 0, terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableTerms.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white_color)),
                0, terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableTerms.setSpan(privacyClick, terms.length()+ampersand.length(),
                terms.length()+ampersand.length()+privacy.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableTerms.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white_color)),
                terms.length()+ampersand.length(),
                terms.length()+ampersand.length()+privacy.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // NoUnderlineSpan spans the whole text, so it covers both clickable ranges.
        spannableTerms.setSpan(new NoUnderlineSpan(),0,spannableTerms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod; without it
        // both links would be inert.
        termsAndCondition.setMovementMethod(LinkMovementMethod.getInstance());
        termsAndCondition.setText(spannableTerms, TextView.BufferType.SPANNABLE);
        // A transparent highlight hides the background that LinkMovementMethod paints behind a
        // pressed link.
        termsAndCondition.setHighlightColor(getResources().getColor(android.R.color.transparent));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Camera and gallery results both arrive here; the chooser dialog is closed first, then
        // the image Uri is taken from the result.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            onCancel();
            // A gallery pick carries a Uri in getData(); when the intent or its Uri is missing,
            // the helper is asked to build one from the intent and the previous imageUri.
            if(data != null && data.getData() != null){
                imageUri = data.getData();
            }else{
                imageUri = Utilities.createUriFromPhotoIntentForHtcDesireHD(getActivity(), data, imageUri);
            }
            // If the helper returns null, the avatar view keeps its current image; the rounded
            // options use the view's current width.
            if(imageUri != null)
                ImageLoader.getInstance().displayImage(imageUri.toString(), userAvatar, Utilities.getRoundedImageOptions(getActivity(),userAvatar.getWidth()));
        }else if(requestCode == InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE && resultCode == InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE){
            // Instagram web view result: requestCode and resultCode must both equal
            // IMAGES_DATA_RESULT_CODE. The extra is JSON, parsed into InstagramImagesResponse and
            // shown as a pick-list dialog.
            String images = data.getStringExtra(InstagramWebViewActivity.IMAGES_DATA_RESULT_NAME);
            InstagramImagesResponse resp = new Gson().fromJson(images,InstagramImagesResponse.class);
            showImageDialogChooser(resp);
        }
    }

    @Override
    public void onFragmentSelected() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "registerFragment";
    }

    /**
     * Returned to the host so its done button can submit the form; the keyboard is hidden first,
     * whatever the validation outcome.
     */
    public View.OnClickListener getOnDoneClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.hideSoftKeyboard(getActivity());
                if (validate()) {
                    showProgress();
                    // The image is sent as image/png, using the file ImageHelper scales from
                    // imageUri; with no Uri the image argument is null. The callback is cast to
                    // AbstractCallback for the API method.
                    BrisatixModel.getInstance().brisatixApi.signup(
                            email.getText().toString(),
                            username.getText().toString(),
                            password.getText().toString(),
                            name.getText().toString(),
                            imageUri == null ? null : new TypedFile("image/png", ImageHelper.getScaledImageFile(getActivity(), imageUri)),
                            (AbstractCallback) getRegisterCallback());
                }
            }
        };
    }

    /**
     * Returns true only when all four fields are valid. The first failing field and any before it
     * are checked twice, which only repeats their result.
     */
    public boolean validate() {
        boolean result = true;
        if (!name.isValid() || !username.isValid() || !email.isValid() || !password.isValid()) {
            // validate every field so each one shows its error
            name.isValid();
            username.isValid();
            email.isValid();
            password.isValid();
            result = false;
        }
        return result;
    }

    @Override
    public void onAttach(Activity myContext) {
        super.onAttach(myContext);
    }

    /**
     * Builds the signup callback; the error, unknown-error and success paths each close the
     * progress shown by the done listener.
     */
    private MyCallback<MemberObject> getRegisterCallback() {
        return new MyCallback<MemberObject>(getActivity()) {
            @Override
            public void onError(ErrorResponse error) {
                // Server errors are keyed by field name; only the email and username keys are
                // shown on their fields, and any other key is ignored.
                for (String key : error.errors.keySet()) {
                    if (key.equals("email")) {
                        email.setError(error.errors.get(key));
                    } else if (key.equals("username")) {
                        username.setError(error.errors.get(key));
                    }
                }
                closeProgress();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                closeProgress();
                return false;
            }

            @Override
            public void onSuccess(MemberObject result, boolean fromCache) {
                // The returned member is given the typed username and password before it becomes
                // the session member.
                result.login = username.getText().toString();
                result.password = password.getText().toString();
                SessionManager.getInstance().setMember(result);

                // The same credentials are saved as JSON under "auto_login_object" with the NORMAL
                // login type, so that key holds an AutoLoginObject in JSON form.
                String autoLoginData = new Gson().toJson(
                        new AutoLoginObject(username.getText().toString(), password.getText().toString(), SPHelper.LastLoginType.NORMAL)
                );
                SPHelper.saveData(getActivity(), "auto_login_object", autoLoginData);
                // Progress is closed before LoginActivity takes over, with both arguments null.
                closeProgress();
                ((LoginActivity)getActivity()).loginAndGoToMainActivity(null, null);
            }

        };
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    //widget interface
    @Override
    public void onTakePhoto() {
        // No output file is given to the camera intent; its result is handled under PICK_IMAGE
        // like a gallery pick.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    @Override
    public void onFromGallery() {
        // Requests any image type through ACTION_GET_CONTENT; the chosen item's Uri arrives in
        // onActivityResult.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    @Override
    public void onFromInstagram() {
         // With no stored Instagram data (null or empty), the web view activity starts with
         // IMAGES_DATA_RESULT_CODE as its request code, and its images return through
         // onActivityResult.
         if(SPHelper.getData(getActivity(),"instagram_object") ==null || SPHelper.getData(getActivity(),"instagram_object").isEmpty()){
             Intent webView = new Intent(getActivity(),InstagramWebViewActivity.class);
             startActivityForResult(webView,InstagramWebViewActivity.IMAGES_DATA_RESULT_CODE);
        }else{
             // With stored data, progress is shown, and InstagramImagesGetter's handleResult
             // receives the images as JSON, parses them, opens the gallery dialog and closes
             // progress.
             showProgress();
             new InstagramImagesGetter(getActivity()){
                 @Override
                 public void handleResult(String resultData) {
                     InstagramImagesResponse resp = new Gson().fromJson(resultData,InstagramImagesResponse.class);
                     showImageDialogChooser(resp);
                     closeProgress();
                 }
             };
        }
    }

    @Override
    public void onCancel() {
        // Also called from onActivityResult after a pick; it does nothing when the chooser was
        // never built or is already hidden.
        if(photoChooserDialog != null && photoChooserDialog.isShowing())
            photoChooserDialog.cancel();
    }

    /**
     * Builds the generated gallery widget, gives it this fragment as the selection callback, and
     * shows it in a new dialog stored in galleryDialog.
     */
    private void showImageDialogChooser(InstagramImagesResponse images){
        InstagramGalleryWidget v = InstagramGalleryWidget_.build(getActivity());
        v.setData(images,this);
        galleryDialog = new Dialog(getActivity());
        galleryDialog.setContentView(v);
        galleryDialog.show();
    }

    @Override
    public void onInstagramImageSelected(String uri) {
        // The avatar shows the image at once, but imageUri changes only in onLoadingComplete,
        // after the bitmap is written to the temp file; a submit before that uses the earlier
        // imageUri.
        ImageLoader.getInstance().displayImage(uri, userAvatar ,
                Utilities.getRoundedImageOptions(getActivity(),userAvatar.getWidth()),
                new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ImageHelper.saveBmpToTempFile(loadedImage);
                        RegisterFragment.this.imageUri = Uri.parse(ImageHelper.getTempImageFilepath());
                    }
                });
        // Both dialogs close as soon as loading starts, without waiting for it to finish.
        if(galleryDialog != null && galleryDialog.isShowing())
            galleryDialog.cancel();
        if(photoChooserDialog != null && photoChooserDialog.isShowing())
            photoChooserDialog.cancel();
    }
}
