/*
 * Plays one hard-coded video stream in a VideoView as soon as the screen opens, with no toolbar or
 * controls.
 */
package com.meldeza.pf.activity.utilities;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.VideoView;

import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;

public class PlayVideoActivity extends ActivityEx {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_utils_play_video);

		VideoView videoView = (VideoView)findViewById(R.id.videoView);
		// The stream address is fixed, so every launch plays the same video.
		String path = "rtsp://v5.cache1.c.youtube.com/CjYLENy73wIaLQklThqIVp_AsxMYESARFEIJbXYtZ29vZ2xlSARSBWluZGV4YIvJo6nmx9DvSww=/0/0/0/video.3gp";
		videoView.setVideoURI(Uri.parse(path));
		// Called right after setting the URI; VideoView starts playback once the stream is ready.
		videoView.start();
	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(
				R.anim.on_top_activity_close_enter,
				R.anim.on_top_activity_close_exit);
	}

}
