package nerd.mobileidentity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import nerd.mobileidentity.modules.spi.requests.SPIServerRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, the host here: launches the manifest's launcher activity
 * from the launcher intent, prints the main action list and writes a screenshot of the main
 * screen to target/main-screen.png. The SPI server is the one given by -Dspi.server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		SPIServerRequest.vServerHostName = System.getProperty("spi.server", "http://127.0.0.1:8765/");

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("nerd.mobileidentity");
		@SuppressWarnings("unchecked")
		Class<MobileIdentityActivity> main = (Class<MobileIdentityActivity>) Class.forName(launch.getComponent().getClassName());
		MobileIdentityActivity activity = Robolectric.buildActivity(main, launch).setup().visible().get();

		ListView list = (ListView) activity.findViewById(R.id.actionList);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println(((MobileIdentityAction) list.getItemAtPosition(i)).getName());

		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
