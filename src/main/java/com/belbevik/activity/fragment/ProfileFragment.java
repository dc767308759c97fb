/*
 * Shows and edits the signed-in person's profile: names, email, two social account names and a
 * photo. The form switches between read-only and editable through isEditing and
 * updateEditViewEnabled. profileEditButtonClicked enters edit mode and rewires the navigation
 * bar's left button to cancel, while profileCancelButtonClicked leaves it, reloads the fields from
 * the application's Person and restores the home button. A successful update request writes the
 * new values into that Person before cancelling. Tapping the photo opens an image picker, and the
 * picked image is shrunk to a thumbnail, uploaded in the background, and its returned photo id is
 * stored and displayed.
 */
package com.belbevik.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belbevik.FotoCallApplication;
import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.manager.ApplicationUtils;
import com.belbevik.manager.NetworkManager;
import com.belbevik.view.EditablePhoto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProfileFragment extends Fragment
{
    private MainActivity mActivity;
    private FotoCallApplication mApp;
    private EditablePhoto photoField;
    /**
     * All five fields are filled from the application's Person; email is never passed to
     * setEnabled and is not sent in the update request.
     */
    private EditText firstNameField, lastNameField, emailField, facebookField, twitterField;
    private Button saveButton;
    /**
     * True while the form is editable; onStart and profileCancelButtonClicked reset it to false,
     * and only profileEditButtonClicked sets it to true.
     */
    public boolean isEditing;

    @SuppressWarnings("EmptyMethod")
    public ProfileFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        photoField = view.findViewById(R.id.photoField);
        saveButton = view.findViewById(R.id.saveButton);

        firstNameField = view.findViewById(R.id.firstNameField);
        lastNameField = view.findViewById(R.id.lastNameField);
        emailField = view.findViewById(R.id.emailField);
        facebookField = view.findViewById(R.id.passwordField);
        twitterField = view.findViewById(R.id.repeatField);

        mActivity = (MainActivity) getActivity();
        mApp = (FotoCallApplication) getActivity().getApplication();

        firstNameField.setText(mApp.getPerson().getFirstName());
        lastNameField.setText(mApp.getPerson().getLastName());
        emailField.setText(mApp.getPerson().getEmail());
        facebookField.setText(mApp.getPerson().getFacebookName());
        twitterField.setText(mApp.getPerson().getTwitterName());

        photoField.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // Request code 2 links the picker's result to the check in onActivityResult, so
                // the two values must change together.
                startActivityForResult(photoPickerIntent, 2);
            }
        });

        // Starts in read-only mode and points the left button at home; nav_bar_lbtn is looked up
        // in the activity and cast without a null check, so the activity layout must contain it.
        profileCancelButtonClicked();

        mActivity.updateNavigationBar(getString(R.string.profile),
                                      getString(R.string.home),
                                      getString(R.string.signout),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mActivity.homeButtonClicked();
                    }
                },
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mActivity.logoutButtonClicked();
                    }
                });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The photo loads only for a positive id; then every start returns to read-only mode,
        // although any text already typed stays in the fields.
        if (mApp.getPerson().getPhotoId() > 0)
            photoField.loadImageThumb(mApp.getPerson().getPhotoUrl());

        isEditing = false;
        updateEditViewEnabled();
    }

    private void updateEditViewEnabled()
    {
        firstNameField.setEnabled(isEditing);
        lastNameField.setEnabled(isEditing);
        facebookField.setEnabled(isEditing);
        twitterField.setEnabled(isEditing);

        // The button label follows the mode: Edit while read-only, Save while editing.
        saveButton.setText(isEditing ? R.string.save : R.string.edit);
    }

    /**
     * Checks only that the first and last names are non-empty, focusing the first empty one; a
     * name made only of spaces passes.
     */
    public boolean isDataValid()
    {
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();

        if (firstName.length() <= 0)
        {
            firstNameField.requestFocus();
            return false;
        }

        if (lastName.length() <= 0)
        {
            lastNameField.requestFocus();
            return false;
        }

        return true;
    }

    public void sendUpdateProfileRequest()
    {
        ApplicationUtils.hideKeyboard(getActivity());

        // The values are captured as finals so the response handler copies exactly what was sent
        // into the Person, even if the fields change meanwhile; isDataValid is not called here.
        final String firstName = firstNameField.getText().toString();
        final String lastName = lastNameField.getText().toString();
        final String facebook = facebookField.getText().toString();
        final String twitter = twitterField.getText().toString();

        mActivity.showProgress();

        NetworkManager.requestUpdateProfile(mApp.getPerson().getId(), firstName, lastName, facebook, twitter,
                                            mActivity.new HttpResponseHandler() {
                                                @Override
                                                public void onSuccess(String response)
                                                {
                                                    super.onSuccess(response);

                                                    // The local Person changes only after the server
                                                    // reports success, so a failed request leaves it
                                                    // untouched.
                                                    mApp.getPerson().setFirstName(firstName);
                                                    mApp.getPerson().setLastName(lastName);
                                                    mApp.getPerson().setFacebookName(facebook);
                                                    mApp.getPerson().setTwitterName(twitter);

                                                    mActivity.showMessage(getString(R.string.PROFILE_UPDATED));

                                                    // Leaving edit mode reloads the fields from the
                                                    // just-updated Person and restores the home button.
                                                    profileCancelButtonClicked();
                                                }
                                            });
    }

    /**
     * Replaces the left button's label and listener directly rather than through
     * updateNavigationBar, and leaves the right button unchanged.
     */
    public void profileEditButtonClicked()
    {
        isEditing = true;
        updateEditViewEnabled();
        ((Button)getActivity().findViewById(R.id.nav_bar_lbtn)).setText(getString(R.string.cancel));
        ((Button)getActivity().findViewById(R.id.nav_bar_lbtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileCancelButtonClicked();
            }
        });
    }

    /**
     * Discards unsaved edits by reloading every field, email included, from the Person.
     */
    private void profileCancelButtonClicked()
    {
        isEditing = false;
        updateEditViewEnabled();

        firstNameField.setText(mApp.getPerson().getFirstName());
        lastNameField.setText(mApp.getPerson().getLastName());
        emailField.setText(mApp.getPerson().getEmail());
        facebookField.setText(mApp.getPerson().getFacebookName());
        twitterField.setText(mApp.getPerson().getTwitterName());

        ((Button)getActivity().findViewById(R.id.nav_bar_lbtn)).setText(getString(R.string.home));
        ((Button)getActivity().findViewById(R.id.nav_bar_lbtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.homeButtonClicked();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, meaning any result other than RESULT_OK, and other request codes are
        // ignored.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK)
        {
            Uri selectedImage = data.getData();
            requestUploadProfilePicture(selectedImage);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * Shows an uploading message and progress on the UI thread, then builds the thumbnail and
     * uploads it on a background AsyncTask.
     */
    private void requestUploadProfilePicture(Uri selectedImage)
    {
        mActivity.showMessage(getString(R.string.IMAGE_UPLOADING));
        mActivity.showProgress();

        new AsyncTask<Uri, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Uri... params)
            {
                try
                {
                    // The picked image is reduced to a thumbnail first, so only the thumbnail is
                    // uploaded.
                    Bitmap thumbnailBitmap = ApplicationUtils.getThumbnail(getActivity(), params[0]);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 100, the highest setting; the whole encoded image is
                    // buffered in memory and wrapped as a stream for the upload call.
                    thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    InputStream is = new ByteArrayInputStream(baos.toByteArray());

                    // The upload is tagged "avatar" with the person's id, and its reply goes to
                    // processUploadResponse on the UI thread.
                    NetworkManager.doFileUpload(mApp.getPerson().getId(), "avatar", is,
                                                mActivity.new HttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(final String response)
                        {
                            super.onSuccess(response);

                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    processUploadResponse(response);
                                }
                            });
                        }
                    });
                }
                catch (IOException e)
                {
                    Log.e("Upload", "Image upload failed", e);
                    return false;
                }

                // Reaching this point means the thumbnail was built and the upload call returned
                // without an IOException; the photo id is known only once onSuccess runs.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Reports IMAGE_UPLOADED or IMAGE_UPLOAD_FAILED from the background result alone,
                // independent of the server's reply.
                mActivity.showMessage(getString(result ? R.string.IMAGE_UPLOADED : R.string.IMAGE_UPLOAD_FAILED));
            }

        }.execute(selectedImage);
    }

    /**
     * Reads the reply as a Long photo id: a reply of 42 sets photo id 42 and loads the thumbnail
     * from getPhotoUrl, while 0 or a negative id leaves the old photo in place; a parse error
     * shows INTERNAL_ERROR.
     */
    final void processUploadResponse(String response)
    {
        try
        {
             Long photoId = NetworkManager.MAPPER.readValue(response, Long.class);
             if (photoId > 0)
             {
                  mApp.getPerson().setPhotoId(photoId);
                  photoField.loadImageThumb(mApp.getPerson().getPhotoUrl());
             }
        }
        catch (IOException e)
        {
            mActivity.showMessage(getString(R.string.INTERNAL_ERROR));
        }
    }
}
