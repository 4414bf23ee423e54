/*
 * Shows the note layout as an overlay window while the service runs. onCreate inflates the layout
 * and adds it to the WindowManager, the close button stops the service, and onDestroy removes the
 * view and clears MainActivity.noteService.
 */
package app.creator;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * The floating note: a small window over other apps holding a note field and a close button.
 */
public class NoteService extends Service {
    private WindowManager windowManager;
    private View noteView;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        noteView = LayoutInflater.from(this).inflate(R.layout.note, null);
        noteView.findViewById(R.id.note_close).setOnClickListener(v -> stopSelf());
        // TYPE_APPLICATION_OVERLAY is used from Android O on, TYPE_PHONE before.
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window on to the apps below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                // The width note.xml sets (240dp), which inflating without a parent drops.
                (int) (240 * getResources().getDisplayMetrics().density + 0.5f), WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        windowManager.addView(noteView, params);
    }

    @Override
    public void onDestroy() {
        windowManager.removeView(noteView);
        MainActivity.noteService = false;
        super.onDestroy();
    }
}
