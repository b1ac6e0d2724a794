package com.calnonix.app;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calnonix.R;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the image of a push filling the screen. The push adapters start it with the image URL in
 * the extra "image"; without a URL it closes at once. Back returns to the push.
 */
public class FullScreenImage extends CalnonixActivity {

	/**
	 * Intent extra holding the URL of the image.
	 */
	private static final String EXTRA_IMAGE = "image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.full_screen_image);

		String url = getIntent().getStringExtra(EXTRA_IMAGE);
		if (StringUtils.isBlank(url)) {
			finish();
			return;
		}

		ImageView image = (ImageView) findViewById(R.id.full_screen_image);
		// The default drawable is shown when the image cannot be loaded, as in the push rows.
		Picasso.with(this).load(url).error(R.drawable.default_avatar).into(image);
	}
}
