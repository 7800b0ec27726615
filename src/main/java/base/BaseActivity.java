package base;

import app.main.FullscreenActivity;

/**
 * Adds nothing to the app's page base, so VoiceTypeChooseActivity is full screen like the other
 * pages.
 */
public class BaseActivity extends FullscreenActivity {
}
