/*
 * Previews an image by URL and lets the user save it for a person. The URL and the person are set
 * from outside through setImageUrl, updateImage and setPerson. onStart loads whatever URL is
 * current, and updateImage also reloads at once if the view already exists.
 */
package com.belbevik.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.dto.Person;
import com.belbevik.view.EditablePhoto;

public class ImageFragment extends Fragment
{
    private EditablePhoto imageView;
    private String imageUrl;
    private Person mPerson;

    @SuppressWarnings("EmptyMethod")
    public ImageFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);

        this.imageView = view.findViewById(R.id.imageView);

        MainActivity activity = (MainActivity)getActivity();
        activity.updateNavigationBar("Image preview", getString(R.string.back), getString(R.string.save),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MainActivity activity = (MainActivity)getActivity();
                        activity.backButtonClicked();
                    }
                },
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MainActivity activity = (MainActivity)getActivity();
                        // Save hands the stored person and URL back to MainActivity with the flag
                        // true, so both must have been set before this button is pressed.
                        activity.fileReceived(mPerson, imageUrl, true);
                    }
                });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so the thumbnail always reflects the URL stored most recently.
        imageView.loadImageThumb(imageUrl, true);
    }

    /**
     * Before onCreateView, imageView is null and only the URL is stored; onStart then loads it.
     */
    public void updateImage(String imageUrl)
    {
        this.imageUrl = imageUrl;
        if (imageView != null)
            imageView.loadImageThumb(imageUrl, true);
    }

    /**
     * Stores the URL only and never touches the view, so the change shows at the next onStart.
     */
    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public void setPerson(Person person)
    {
        this.mPerson = person;
    }
}
