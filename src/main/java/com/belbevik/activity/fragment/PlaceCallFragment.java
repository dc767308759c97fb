/*
 * Screen for starting a call to one person. It shows their photo and name, plus thumbnails of any
 * image or PDF attached beforehand. Callers set the person with setPerson and the attachments with
 * updateImage and setLastUploadPdfUrl, and each attachment keeps both its uploaded URL and its
 * device Uri. onStart redraws the view from these fields, and the place-call button passes all of
 * them to MainActivity to open the call screen.
 */
package com.belbevik.activity.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.dto.Person;
import com.belbevik.view.EditablePhoto;

public class PlaceCallFragment extends Fragment
{
    private Person mPerson;
    private EditablePhoto photoField;
    private EditablePhoto imageField;
    private ImageView pdfIconView;
    private Uri deviceImageFile;  // Local image file
    /**
     * Server URL of the attached image; null hides imageField in onStart.
     */
    private String lastUploadImageUrl;
    /**
     * Server URL of the attached PDF; whether it is null decides if the PDF icon shows.
     */
    private String lastUploadPdfUrl;
    private Uri deviceFile;  // Local PDF file
    private TextView nameField;
    private Button placeCallButton;

    private MainActivity mActivity;

    @SuppressWarnings("EmptyMethod")
    public PlaceCallFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_placecall, container, false);

        photoField = view.findViewById(R.id.photoField);
        imageField = view.findViewById(R.id.imageField);
        nameField = view.findViewById(R.id.nameField);
        pdfIconView = view.findViewById(R.id.pdfIcon);
        placeCallButton = view.findViewById(R.id.placeCallButton);

        mActivity = ((MainActivity)getActivity());
        placeCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The fields are read at click time, so attachments set after the view was built
                // are included.
                mActivity.openCallInProgressScreen(mPerson, lastUploadImageUrl, lastUploadPdfUrl, deviceFile, deviceImageFile);
            }
        });

        ((MainActivity) getActivity()).updateNavigationBar(getString(R.string.place_call), getString(R.string.home), getString(R.string.signout),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).homeButtonClicked();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).logoutButtonClicked();
                    }
                });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // mPerson is read without a null check, so setPerson must run before the fragment starts;
        // the photo loads only for positive photo ids.
        if (mPerson.getPhotoId() > 0)
            photoField.loadImageThumb(mPerson.getPhotoUrl());

        this.nameField.setText(mPerson.getDisplayName());

        if (lastUploadImageUrl != null)
        {
            imageField.setVisibility(View.VISIBLE);
            // Here the thumbnail comes from the uploaded URL, whereas updateImage loads it from
            // the device Uri.
            imageField.loadImageThumb(lastUploadImageUrl);
        }
        else
            imageField.setVisibility(View.GONE);

        // The PDF icon has no listener; it only signals that a PDF is attached.
        pdfIconView.setVisibility(lastUploadPdfUrl != null ? View.VISIBLE: View.GONE);
    }

    public String getLastUploadImageUrl()
    {
        return lastUploadImageUrl;
    }

    /**
     * Stores both values and, if the view exists, refreshes the thumbnail from the device Uri; a
     * null Uri hides the thumbnail even when url is set, until onStart shows the URL version.
     */
    public void updateImage(String url, Uri deviceFile)
    {
        this.lastUploadImageUrl = url;
        this.deviceImageFile = deviceFile;
        if (this.imageField != null)
        {
            if (deviceFile != null)
            {
                this.imageField.loadImageThumb(getActivity(), deviceFile);  // Loading from disk
                imageField.setVisibility(View.VISIBLE);
            }
            else
                imageField.setVisibility(View.GONE);
        }
    }

    public String getLastUploadPdfUrl()
    {
        return lastUploadPdfUrl;
    }

    /**
     * Sets fields only, so the PDF icon changes at the next onStart, not immediately.
     */
    public void setLastUploadPdfUrl(String lastUploadPdfUrl, Uri deviceFile)
    {
        this.lastUploadPdfUrl = lastUploadPdfUrl;
        this.deviceFile = deviceFile;
    }

    public Uri getDeviceFile() {
        return deviceFile;
    }

    /**
     * Replaces only the device Uri and keeps lastUploadPdfUrl as it is.
     */
    public void setDeviceFile(Uri deviceFile) {
        this.deviceFile = deviceFile;
    }

    public Person getPerson()
    {
        return mPerson;
    }

    public void setPerson(Person person)
    {
        this.mPerson = person;
    }
}
