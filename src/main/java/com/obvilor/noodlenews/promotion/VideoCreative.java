/*
 * Starts a background download of its video into the client's video cache folder as soon as it is
 * parsed, under a name built from the creative id. isReady turns true only after the download
 * finishes and the finished file has been renamed into place; show plays that local file in the
 * common dialog.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Saves its video into the video cache off the main thread; ready once the whole file is there.
 */
public class VideoCreative extends Creative {
    private final File file;
    /**
     * Volatile because the download thread writes it and other threads read it through isReady.
     */
    private volatile boolean ready = false;

    public VideoCreative(JSONObject json) throws JSONException {
        super(Type.VIDEO, json);

        final String videoUrl = json.getString("video_url");
        // For creative 13 the file is video_13 in that folder.
        this.file = new File(NoodleNewsClient.internal(key).getVideoCacheDirectoryPath(), "video_" + id);

        // One thread per video creative, so parsing never waits on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(videoUrl);
            }
        }).start();
    }

    /**
     * Written under another name first, so the file is there only when it is whole.
     */
    private void download(String videoUrl) {
        // For video_13 the partial file is video_13.part.
        File partial = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(videoUrl).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            // If the rename fails, the creative stays not ready.
            ready = partial.renameTo(file);
        } catch (IOException e) {
            Timber.e("Video of creative " + id + " not saved - " + e.getMessage());
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void show(Activity activity) {
        VideoView videoView = new VideoView(activity);
        videoView.setVideoPath(file.getPath());
        // Playback begins once the dialog has laid the view out and the player is prepared.
        videoView.start();
        showDialog(activity, new AlertDialog.Builder(activity).setView(videoView));
    }
}
