package io.qualetor.otgcamera.fragments;

import io.qualetor.otgcamera.OTGPlayActivity;

/**
 * The menu screen of OTGPlayActivity's stack; a new camera seen while it is on top opens
 * IntubateFragment.
 */
public class MainMenuFragment extends OTGPlayActivity.FragmentBase {
}
