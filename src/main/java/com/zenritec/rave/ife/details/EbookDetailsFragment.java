/*
 * Shows an e-book's details (poster, title, author, genres, synopsis) and, when the view button is
 * tapped, fetches the book's PDF and hands it to an external viewer. A tap goes through openPdf to
 * loadPdf, which shows a cancellable progress snackbar and sends a HEAD request. Its response
 * leads to downloadPdf, which reuses a file already on disk or starts PdfDownloadTask; the task's
 * result goes to openDownloadedPdf or showPdfLoadError. The flags downloadInProgress and
 * awaitingPdfResult, together with downloadTask, downloadedPath and snackbar, are shared by these
 * steps, and cancelDownload resets them. The click listener is attached in onResume and removed in
 * onPause.
 */
package com.zenritec.rave.ife.details;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.minoza.axdroid.library.util.PreferenceUtils;
import com.lufthansa.secondscreen.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.ui.fragment.PlaybackFragment;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.glide.ProgressImageTarget;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.loaders.HeadBooleanRequest;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.util.PlayerStatusReporter;
import com.zenritec.rave.ife.view.RaveButton;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EbookDetailsFragment extends PlaybackFragment implements View.OnClickListener, ProgressImageTarget.Callback {
    private static final String TAG = EbookDetailsFragment.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult for the PDF viewer; onActivityResult matches
     * it to clear awaitingPdfResult.
     */
    private static final int PDF_VIEWER_ACTIVITY_INTENT = 100;
    private ImageView posterView;
    private RaveButton viewButton;
    private ProgressBar progressBar;
    private FrameLayout snackbarLayout;
    /**
     * Set from the PDF asset in loadPdf; used as the file name prefix in downloadPdf and in the
     * STARTED player event.
     */
    private String assetId;
    private Media media;
    private Snackbar snackbar;

    /**
     * Non-null only while a download task runs; cancelDownload treats a non-null task as a sign
     * that the file on disk is partial.
     */
    private AsyncTask<String, Integer, String> downloadTask;

    /**
     * Set in loadPdf and cleared by openDownloadedPdf or cancelDownload; while true, openPdf
     * ignores taps.
     */
    private boolean downloadInProgress;

    // true while the external PDF viewer started from here is expected to be open
    private boolean awaitingPdfResult;

    // local file path of the current PDF
    private String downloadedPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ra_fragment_details_ereader, container, false);

        posterView = rootView.findViewById(R.id.ra_details_image);
        viewButton = rootView.findViewById(R.id.ra_details_view_button);
        progressBar = rootView.findViewById(R.id.ra_details_progress);

        snackbarLayout = rootView.findViewById(R.id.ra_details_snackbar_layout);

        TextView textView = rootView.findViewById(R.id.ra_details_title);
        TextView authorText = rootView.findViewById(R.id.ra_details_author);
        TextView genreView = rootView.findViewById(R.id.ra_details_genres);
        TextView synopsisView = rootView.findViewById(R.id.ra_details_synopsis);
        View splitter = rootView.findViewById(R.id.ra_details_splitter);
        splitter.setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));

        // baseMedia comes from PlaybackFragment; everything below is skipped when it is null or
        // not set.
        media = (Media) baseMedia;

        if (media != null) {
            if (baseMedia.title != null) {
                textView.setText(CompatUtils.fromHtmlText(baseMedia.title));
            }

            // Genres and synopsis are set without a null check, unlike the title.
            genreView.setText(CompatUtils.fromHtmlText(baseMedia.getGenresList()));
            synopsisView.setText(CompatUtils.fromHtmlText(media.synopsis));

            if(TextUtils.isEmpty(media.authors)){
                authorText.setVisibility(View.GONE);
            } else {
                authorText.setVisibility(View.VISIBLE);
                // Author line is shown with a localized label prefix, for example "Author: Jane
                // Doe", and is hidden entirely when authors is empty.
                authorText.setText(getString(R.string.details_ereader_author) + ": " + media.authors);
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts loading the PDF unless a download is running or the PDF viewer is open. When the
     * e-mail overlay is enabled, the stored e-mail flag has to be set as well.
     */
    private void openPdf() {
        boolean emailOverlay = getResources().getBoolean(R.bool.ra_email_overlay_enabled);

        // A second tap while a download runs or the viewer is open does nothing.
        if(!downloadInProgress && !awaitingPdfResult){
            // With the overlay enabled, nothing loads until the e-mail-submitted preference is
            // true; it defaults to false.
            if(emailOverlay && !PreferenceUtils.getPreferences(getActivity())
                    .getBoolean(ServerConfig.getEmailSubmittedKey(), false)){
                return;
            }
            loadPdf();
        }
    }

    /**
     * Requests the URL of the media's PDF asset and, on success, downloads and opens the file.
     */
    private void loadPdf() {
        // Media that is not a native PDF is ignored here, with no snackbar and no error.
        if(media.isNativePdf()){
            // Resets any earlier request, task and snackbar before a new one starts. A finished
            // file at the previous downloadedPath is kept.
            cancelDownload(true);
            // Must follow cancelDownload, which clears this flag.
            downloadInProgress = true;

            // show the download progress snackbar
            showDownloadSnackbar();

            final MediaAsset pdfAsset = media.getPDFAsset();

            if(pdfAsset != null && !TextUtils.isEmpty(pdfAsset.playUrl)){
                final String playUrl = pdfAsset.playUrl;
                assetId = pdfAsset.assetId;

                // downloadPdf runs on any response to the HEAD request, whatever its Boolean
                // value; only a Volley error leads to the error path.
                HeadBooleanRequest headRequest = new HeadBooleanRequest(playUrl,
                        new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(final Boolean remoteUrlExists) {
                                downloadPdf(playUrl);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showPdfLoadError(playUrl);
                    }
                });

                // The tag lets cancelDownload and onDestroyView drop this request through
                // ApiClient.cancelAll(TAG).
                headRequest.setTag(TAG);
                ApiClient.enqueue(headRequest);
            } else {
                // The empty string is only for the log message; showPdfLoadError also dismisses
                // the snackbar that was just shown.
                showPdfLoadError(pdfAsset == null ? "" : pdfAsset.playUrl);
            }
        }
    }

    private void showDownloadSnackbar(){
        final SpannableStringBuilder progressMessage = new SpannableStringBuilder();

        progressMessage.append(getString(R.string.android_message_download_started));

        final SpannableStringBuilder cancelledMessage = new SpannableStringBuilder();
        cancelledMessage.append(getString(R.string.android_message_download_cancelled));

        int color = ContextCompat.getColor(getContext(), R.color.ra_primary_text);
        // Both texts get the primary text color across their full length.
        progressMessage.setSpan(new ForegroundColorSpan(color), 0, progressMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancelledMessage.setSpan(new ForegroundColorSpan(color), 0, cancelledMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // the cancel action removes itself, shows the cancelled message and stops the download
        snackbar = Snackbar.make(snackbarLayout, progressMessage, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.android_button_download_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(snackbar != null){
                            // Removing the action blocks a second cancel; cancelDownload(false)
                            // leaves the snackbar open with the cancelled text until a later load
                            // or onDestroyView dismisses it.
                            snackbar.setAction("", null);
                            snackbar.setText(cancelledMessage);
                            cancelDownload(false);
                        }
                    }
                });

        snackbar.setActionTextColor(color);
        snackbar.show();
    }

    private void dismissSnackbar(){
        if(snackbar != null){
            snackbar.dismiss();
        }
        snackbar = null;
    }

    private class PdfDownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // Callers pass the URL first and the target path second.
            String pdfUrl = params[0];
            String filePath = params[1];

            Timber.d("---- download url: " + pdfUrl + " result url: " + filePath);

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(pdfUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returns before any file is created, so a non-200 reply leaves nothing on
                    // disk.
                    return null;
                }

                // used to display the download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(filePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        // A cancelled task is not given to onPostExecute, so no viewer opens; the
                        // finally block still closes the streams.
                        return null;
                    }

                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                // Returns the same path it wrote, which is downloadedPath at the time the task
                // started.
                return filePath;
            } catch (Exception e) {
                Timber.e("pdf download failed with error:" + e.getMessage());
                return null;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            if(filePath != null){
                Timber.d("pdf downloaded to location: " + filePath);
                openDownloadedPdf(filePath);
            } else {
                // null covers a non-200 reply or an exception; showPdfLoadError then deletes the
                // partial file, because downloadTask is still set.
                showPdfLoadError(null);
                Timber.w("pdf download failed for url: " + downloadedPath);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Integer percent = values[0];
            if(snackbar != null){
                SpannableStringBuilder builder = new SpannableStringBuilder();
                // The percent fills the format argument of the progress string; the text is
                // rebuilt and recolored on every update.
                builder.append(getString(R.string.android_message_download_progress, percent));;

                int color = ContextCompat.getColor(getContext(), R.color.ra_primary_text);
                builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                snackbar.setText(builder);
            }
        }
    }

    private void openDownloadedPdf(String filePath){
        PlayerStatusReporter.reportPlayerEvent(PlayerState.STARTED, assetId, 0);

        downloadInProgress = false;
        // Clearing downloadTask marks the file as complete, so later cancelDownload calls keep it
        // instead of deleting it.
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        Timber.d("filePath: " + filePath + " and downloaded path: " + downloadedPath);

        // Uses the downloadedPath field rather than the filePath argument; both callers pass a
        // value equal to it.
        Uri pdfUri = FileProvider.getUriForFile(getContext(), "com.lufthansa.secondscreen.library.FileProvider",
                new File(downloadedPath));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets it open the
        // content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        dismissSnackbar();

        // check whether there is an application that can open the PDF file, if not, show an error.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Started on the host activity with request code 100; awaitingPdfResult is cleared
            // again by onActivityResult or onResume.
            getActivity().startActivityForResult(intent, PDF_VIEWER_ACTIVITY_INTENT);
            // This blocks openPdf until onActivityResult or onResume clears the flag.
            awaitingPdfResult = true;
        } else {
            Timber.w("No activity found that can open .pdf file");
            awaitingPdfResult = false;

            // downloadTask is already null here, so cancelDownload keeps the file and a later tap
            // reopens it.
            showPdfLoadError(downloadedPath);
        }
    }

    private void downloadPdf(String pdfUrl){
        String fileNameRegExp = "/";
        int pos = pdfUrl.lastIndexOf(fileNameRegExp);
        // Takes the text after the last slash, or the whole URL when there is none; a URL ending
        // in /books/abc.pdf with assetId 42 gives 42_abc.pdf.
        String fileName = pdfUrl.substring(pos + 1);
        fileName = assetId + "_" + fileName;

        String parentDirPath = App.getAppState().getPdfDirectory();
        // The file name is appended to the directory string without a separator being added.
        downloadedPath = parentDirPath + fileName;

        // in case the pdf has already been dl'ed, just save time and jump straight to opening it
        File destinationFile = new File(downloadedPath);
        // A file that is already there is opened without any network transfer; the HEAD request
        // has still been sent.
        if(destinationFile.isFile() && destinationFile.exists()){
            openDownloadedPdf(downloadedPath);
        } else {
            // create the download folder if it is missing
            File parentDir = new File(parentDirPath);
            if(!parentDir.exists()){
                // mkdir creates only the last directory level; its result is logged and not
                // checked.
                Timber.d("---- folders created: " + parentDir.mkdir() + " at path: " + parentDir.getAbsolutePath());
            }

            // only allow one download task
            if(downloadTask == null){
                downloadTask = new PdfDownloadTask().execute(pdfUrl, downloadedPath);
            } else {
                Timber.w("download task already running");
            }
        }
    }

    private void showPdfLoadError(String pdfUrl){
        Timber.w("pdfUrl[" + pdfUrl + "] could not be loaded.");
        // Ends the failed attempt, so the button works again and no partial file is kept.
        cancelDownload(true);
        Toast.makeText(getActivity(), getResources().getText(R.string.message_pdf_cannot_be_opened), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PDF_VIEWER_ACTIVITY_INTENT){
            // the external PDF viewer has returned
            awaitingPdfResult = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSuccess(Drawable resource) {
        // Runs when the poster has loaded; onFailure only logs, so the progress bar stays visible
        // on failure.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (listener != null) {
            listener.onDetailsViewCreated();
        }

        if (baseMedia != null) {
            String posterUrl = baseMedia.getPosterUrl();
            if (!TextUtils.isEmpty(posterUrl)) {
                // No poster load starts for an empty URL, and the progress bar then keeps its
                // layout state.
                ImageLoader.loadImageCallback(posterUrl, posterView, progressBar, this);
            }
        }
    }

    public void cancelDownload(boolean closeSnackbar){
        // Must be read before downloadTask is cleared below.
        boolean partial = downloadTask != null;
        downloadInProgress = false;
        // Clearing this also lets openPdf run again even if a viewer is still open.
        awaitingPdfResult = false;

        // Drops a pending HEAD request so its listener cannot start a download after the cancel.
        ApiClient.cancelAll(TAG);

        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        // Only a file from an unfinished download is deleted; a finished one is opened again.
        if (partial && downloadedPath != null) {
            final File f = new File(downloadedPath);
            if (f.exists()) {
                boolean deleted = f.delete();
                Timber.d("intermediate downloaded pdf file deleted, because download task was " +
                        "canceled " + deleted);
            }
        }

        if(closeSnackbar){
            dismissSnackbar();
        }
    }

    @Override
    public void onFailure() {
        Timber.w("image[%s] loading failed.", baseMedia.getPosterUrl());
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == viewButton.getId()) {
            openPdf();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        viewButton.setOnClickListener(this);

        // Returning from the viewer resumes the fragment, so this clears the flag even when
        // onActivityResult does not reach this fragment.
        awaitingPdfResult = false;

        // host and category come from PlaybackFragment; a null category shows an empty toolbar
        // title.
        host.configureToolBar(TextStyle.TEXT_MENU, category == null ? "" : category.text, View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Without the listener, taps while paused cannot start a download.
        viewButton.setOnClickListener(null);
    }

    @Override
    public void onDestroyView() {
        ApiClient.cancelAll(TAG);

        // cancel the download
        cancelDownload(true);
        super.onDestroyView();
    }
}
