package com.midadex.library;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that never saves or restores its instance state.
 */
class LJActivityNonRestorable extends Activity {

   
   /**
    * Passing null to the superclass discards any bundle the system kept, so each creation starts
    * fresh.
    */
   @Override
    public void onCreate(Bundle state) {
       /* Ignore any saved state. */
      super.onCreate(null);
    }
   
   @Override
      protected void onRestoreInstanceState(Bundle savedInstanceState) {
      /* Prevent restore of this activity. */
      }
   
   @Override
      protected void onSaveInstanceState(Bundle outState) {
      /* Prevent the save so the activity cannot be restored. */
      }
   
}
