package app.android;

/** The app as the tests start it: MainApplication sets the root path and the app context. */
public class TestApp extends MainApplication {
}
