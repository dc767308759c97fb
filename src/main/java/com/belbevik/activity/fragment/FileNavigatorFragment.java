/*
 * Lists the PDF files in the application's downloads directory and uploads the one the user taps.
 * onCreateView builds the list and the navigation bar. onStart refills the adapter each time the
 * fragment starts. A tap turns the chosen File into a Uri and passes it to requestUploadPdf. That
 * method rejects files over 10 MB, then streams the file to NetworkManager on a background
 * AsyncTask, and the server's reply is parsed on the UI thread by processUploadResponse, which
 * reports the outcome through MainActivity.
 */
package com.belbevik.activity.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belbevik.FotoCallApplication;
import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.manager.ApplicationUtils;
import com.belbevik.manager.NetworkManager;
import com.belbevik.view.adapter.FileNavigatorAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class FileNavigatorFragment extends Fragment
{
    private ListView listView;
    private MainActivity mActivity;
    private FotoCallApplication mApp;
    private FileNavigatorAdapter adapter;

    @SuppressWarnings("EmptyMethod")
    public FileNavigatorFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);

        listView = view.findViewById(R.id.listView);
        // Single-choice row layout with android.R.id.text1 as the text view; the adapter holds
        // File objects and stays empty until onStart fills it.
        adapter = new FileNavigatorAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1);
        listView.setAdapter(adapter);

        // The cached activity and application are read by requestUploadPdf and
        // processUploadResponse, including from the background task, so they must be set before
        // any row can be tapped.
        mActivity = (MainActivity) getActivity();
        mApp = (FotoCallApplication)mActivity.getApplication();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position maps directly to a File added in onStart, which is wrapped as a
                // file Uri so the tap goes through the same Uri-based upload path.
                File selectedFile = adapter.getItem(position);
                requestUploadPdf(Uri.fromFile(selectedFile));
            }
        });

        ((MainActivity) getActivity()).updateNavigationBar(getString(R.string.selectPdf),
                getString(R.string.back),
                getString(R.string.signout),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ((MainActivity)getActivity()).backButtonClicked();
                    }
                },
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((MainActivity) getActivity()).logoutButtonClicked();
                    }
                });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        File root = FotoCallApplication.getDownloadsStorageDir();
        // The extension test ignores case, so report.PDF and notes.pdf both pass, while a file
        // named just pdf, with no dot, does not.
        File[] files = root.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.toLowerCase().endsWith(".pdf");
            }
        });

        // Clearing before the null check means a missing or unreadable directory leaves an empty
        // list rather than entries from an earlier start.
        adapter.clear();
        // listFiles returns null when root is not a directory or cannot be read.
        if (files == null)
            return;

        for (File file : files)
            adapter.add(file);
    }

    /**
     * The Uri is resolved to a filesystem path only to measure the file's size, while the upload
     * itself reads the data through the ContentResolver.
     */
    public void requestUploadPdf(Uri selectedFile)
    {
        String filePath = ApplicationUtils.getFilePathFromContentUri(selectedFile, mActivity.getContentResolver());
        File file = new File(filePath);
        long fileSize = file.length();
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, so a 12 MB file (12,582,912 bytes)
        // shows the more10mb dialog and nothing is sent; File.length returns 0 for a path that
        // does not exist, which passes this check.
        if (fileSize > 10*1024*1024)
        {
            mActivity.showDialogMessage(R.string.more10mb);
            return;
        }

        mActivity.showProgress();
        new AsyncTask<Uri, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Uri... params)
            {
                try
                {
                    Uri selectedPdfUri = params[0];

                    InputStream is = getActivity().getContentResolver().openInputStream(selectedPdfUri);
                    // The upload is tagged with the person's id and the type "pdf"; the handler is
                    // an inner class of MainActivity, so it is created against mActivity.
                    NetworkManager.doFileUpload(mApp.getPerson().getId(), "pdf", is,
                                                mActivity.new HttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(final String response)
                                                    {
                                                        super.onSuccess(response);

                                                        // processUploadResponse shows messages through the
                                                        // activity, so it is posted to the UI thread, where
                                                        // runOnUiThread runs it at once if already there.
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                processUploadResponse(response, selectedPdfUri);
                                                            }
                                                        });
                                                    }
                                                });
                }
                catch (IOException e)
                {
                    Log.e("Upload", "File upload failed", e);
                    return false;
                }

                // True only means the stream opened and doFileUpload returned without an
                // IOException; the server's verdict arrives separately through onSuccess.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Only the IOException path is reported here; a server reply is reported by
                // processUploadResponse.
                if (!result)
                    mActivity.showMessage(getString(R.string.FILE_UPLOAD_FAILED));
            }

        }.execute(selectedFile);
    }

    private void processUploadResponse(String response, Uri selectedFile)
    {
        try
        {
            // The reply is read as a single String value; a null result counts as failure, and so
            // does any IOException from parsing.
            String fileUrl = NetworkManager.MAPPER.readValue(response, String.class);
            if (fileUrl != null)
            {
                mActivity.showMessage(getString(R.string.FILE_UPLOADED));
                // The returned value is passed through the person's getFileUrl, and the activity
                // receives that URL together with the local Uri of the same file.
                mActivity.pdfFileUploaded(mApp.getPerson().getFileUrl(fileUrl), selectedFile);
            }
            else
            {
                mActivity.showMessage(getString(R.string.FILE_UPLOAD_FAILED));
            }
        }
        catch (IOException e)
        {
            mActivity.showMessage(getString(R.string.FILE_UPLOAD_FAILED));
        }
    }
}
