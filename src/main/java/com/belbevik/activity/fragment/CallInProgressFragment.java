/*
 * Holds the state of one call (attached image and PDF links, their local URIs, the received image,
 * and the connected and speaker flags) in fields that MainActivity may set whether or not the view
 * exists; onStart redraws the view from them. setLastUploadImageUrl opens each new call by
 * resetting the flags. sendLink is the only way links leave: nothing is sent until startCall sets
 * connected, then startCall sends both stored links and every later update sends its own.
 * updateImage and showReceivedImage also update the view when it exists; the other setters wait
 * for onStart.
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

/**
 * Screen of the call with MainActivity.getPerson(): the person, the attached image and PDF, the
 * image received from the other side, hang-up and speaker buttons. Once the call is connected
 * (startCall) the attached links are sent to the other side, and so is each one attached later.
 */
public class CallInProgressFragment extends Fragment
{
    private EditablePhoto photoField;
    private EditablePhoto imageField;
    private EditablePhoto receivedImageField;
    private ImageView pdfIconView;
    private TextView nameField;
    private Button speakerButton;
    private Uri deviceImageFile;  // Local image file
    private String lastUploadImageUrl;
    private String lastUploadPdfUrl;
    private Uri deviceFile;  // Local PDF file
    private String receivedImageUrl;
    private boolean connected;
    private boolean speakerOn;

    private MainActivity mActivity;

    @SuppressWarnings("EmptyMethod")
    public CallInProgressFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_in_progress, container, false);

        photoField = view.findViewById(R.id.photoField);
        imageField = view.findViewById(R.id.imageField);
        receivedImageField = view.findViewById(R.id.receivedImageField);
        nameField = view.findViewById(R.id.nameField);
        pdfIconView = view.findViewById(R.id.pdfIcon);
        speakerButton = view.findViewById(R.id.speakerButton);

        // The fragment only works inside MainActivity, since the cast throws otherwise; the
        // reference is kept for the listeners and the methods MainActivity calls later.
        mActivity = ((MainActivity)getActivity());
        view.findViewById(R.id.hangUpButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.terminateCall();
            }
        });
        speakerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity's answer is taken as the speaker state, so the button shows what
                // the engine reports, not a local guess.
                speakerOn = mActivity.toggleSpeaker();
                showSpeakerState();
            }
        });
        receivedImageField.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The URL is read when the tap happens; the field is hidden while there is no
                // received image.
                mActivity.openImagePreview(mActivity.getPerson(), receivedImageUrl);
            }
        });

        // Only the title is set; the null buttons and listeners leave the bar without actions
        // during a call.
        mActivity.updateNavigationBar(getString(R.string.call_in_progress), null, null, null, null);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Person person = mActivity.getPerson();
        // The photo is loaded only for a positive photo id; otherwise the field keeps whatever it
        // already shows.
        if (person.getPhotoId() > 0)
            photoField.loadImageThumb(person.getPhotoUrl());

        this.nameField.setText(person.getDisplayName());

        // After a view rebuild the thumbnail comes from the uploaded URL, whereas updateImage on a
        // live view shows the local file.
        if (lastUploadImageUrl != null)
        {
            imageField.setVisibility(View.VISIBLE);
            imageField.loadImageThumb(lastUploadImageUrl);
        }
        else
            imageField.setVisibility(View.GONE);

        pdfIconView.setVisibility(lastUploadPdfUrl != null ? View.VISIBLE: View.GONE);

        // The stored URL is passed back through showReceivedImage so the field's visibility and
        // image match it; the field gets the same value again.
        showReceivedImage(receivedImageUrl);
        showSpeakerState();
    }

    private void showSpeakerState()
    {
        speakerButton.setSelected(speakerOn);
        speakerButton.setText(speakerOn ? R.string.speaker_on : R.string.speaker_off);
    }

    /**
     * Sends the link to the person in the call, once the call is connected.
     */
    private void sendLink(String url, boolean isImage)
    {
        // Both the gate and a null link drop the send silently, and nothing is queued. Example: an
        // image attached before the call connects is sent by startCall, and a PDF attached
        // afterwards is sent directly by updatePdf.
        if (connected && url != null)
            mActivity.sendFileLink(mActivity.getPerson().getSipName(), url, isImage);
    }

    /**
     * MainActivity calls this first when it sets up a call, so the call also starts afresh here:
     * not connected, speaker off.
     */
    public void setLastUploadImageUrl(String lastUploadImageUrl)
    {
        this.lastUploadImageUrl = lastUploadImageUrl;
        // Clearing connected keeps sendLink silent for the new call until startCall.
        this.connected = false;
        this.speakerOn = false;
    }

    public void setLastUploadPdfUrl(String lastUploadPdfUrl)
    {
        this.lastUploadPdfUrl = lastUploadPdfUrl;
    }

    public void setDeviceFile(Uri deviceFile)
    {
        this.deviceFile = deviceFile;
    }

    public void setDeviceImageFile(Uri deviceImageFile)
    {
        this.deviceImageFile = deviceImageFile;
    }

    /**
     * Stores only; the received image is shown at the next onStart.
     */
    public void setReceivedImage(String url)
    {
        this.receivedImageUrl = url;
    }

    /**
     * The call is connected: sends the links attached so far.
     */
    public void startCall()
    {
        // Set first so both sendLink calls pass the gate; a link that is still null is skipped.
        connected = true;
        sendLink(lastUploadImageUrl, true);
        sendLink(lastUploadPdfUrl, false);
    }

    /**
     * Stores both values, shows the local file if the view exists and sends the link when the call
     * is connected.
     */
    public void updateImage(String url, Uri deviceFile)
    {
        this.lastUploadImageUrl = url;
        this.deviceImageFile = deviceFile;
        // Without a view only the fields change, and the next onStart then shows the thumbnail
        // from the URL.
        if (this.imageField != null && deviceFile != null)
        {
            this.imageField.loadImageThumb(mActivity, deviceFile);
            imageField.setVisibility(View.VISIBLE);
        }
        // Sent at once only when the call is connected; a null URL is stored, which hides the
        // image at the next onStart, but is not sent.
        sendLink(url, true);
    }

    /**
     * Stores both values and sends the link when the call is connected; the PDF icon is updated at
     * the next onStart.
     */
    public void updatePdf(String url, Uri deviceFile)
    {
        this.lastUploadPdfUrl = url;
        this.deviceFile = deviceFile;
        sendLink(url, false);
    }

    /**
     * Stores the received image's URL and shows it if the view exists (hidden while there is none).
     */
    public void showReceivedImage(String url)
    {
        this.receivedImageUrl = url;
        if (receivedImageField != null)
        {
            // The field is hidden while the URL is null and shown and loaded otherwise.
            receivedImageField.setVisibility(url != null ? View.VISIBLE : View.GONE);
            if (url != null)
                receivedImageField.loadImageThumb(url);
        }
    }
}
