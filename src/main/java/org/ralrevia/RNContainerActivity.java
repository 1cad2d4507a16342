package org.ralrevia;

/**
 * Another screen of the same app; Switch.goTo opens it with its params as extras.
 */
public class RNContainerActivity extends MainActivity {
}
