package com.norvevan.bijunityplugin.social;

import android.content.Intent;
import android.os.Bundle;

/**
 * Common interface of social plugin.
 * Implementation deriving class should behave as it operates Android event callbacks.
 *
 */
public interface SocialPlugin
{
  /**
   * Invoked on Activity.onCreate().
   * @see android.app.Activity#onCreate
   * @param savedInstanceState
   */
  void onCreate(Bundle savedInstanceState);

  /**
   * Invoked on Activity.onStart().
   * @see android.app.Activity#onStart
   */
  void onStart();

  /**
   * Invoked on Activity.onResume().
   * @see android.app.Activity#onResume
   */
  void onResume();

  /**
   * Invoked on Activity.onPause().
   * @see android.app.Activity#onPause
   */
  void onPause();

  /**
   * Invoked on Activity.onStop().
   * @see android.app.Activity#onStop
   */
  void onStop();

  /**
   * Invoked on Activity.onDestroy().
   * @see android.app.Activity#onDestroy
   */
  void onDestroy();

  /**
   * Invoked on Activity.onBackPressed().
   * @see android.app.Activity#onBackPressed
   */
  void onBackPressed();

  /**
   * Invoked on Activity.onActivityResult().
   * @see android.app.Activity#onActivityResult
   * @param requestCode
   * @param resultCode
   * @param intent
   */
  void onActivityResult(int requestCode, int resultCode, Intent intent);


}
