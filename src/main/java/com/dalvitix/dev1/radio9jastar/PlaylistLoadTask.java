package com.dalvitix.dev1.radio9jastar;

import android.os.AsyncTask;

// Background load of a playlist; a screen keeps one to cancel it when it stops.
abstract class PlaylistLoadTask extends AsyncTask<Void, Void, Playlist> {
}
