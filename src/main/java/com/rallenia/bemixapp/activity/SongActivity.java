/*
 * Lists audio files from the device's media store, plays a tapped track as a looping preview and
 * returns the chosen track's file path to the caller. onCreate binds the views and starts
 * GetSongList. Its background query builds SongData objects, and its onPostExecute hands them to
 * GetSongData, which builds the adapter. The adapter callbacks either drive one shared MediaPlayer
 * through StartPlayer and ResetPlayer, tracked by CurrentPos, or store the song in GlobalData and
 * finish with a result. The search view filters the adapter as the text changes, and the lifecycle
 * methods stop the player and finally release it.
 */
package com.rallenia.bemixapp.activity;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.adapter.SongAdapter;
import com.rallenia.bemixapp.model.SongData;
import com.rallenia.bemixapp.util.GlobalData;
import com.rallenia.bemixapp.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SongActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    @BindView(R.id.listSong)
    RecyclerView listSong;
    @BindView(R.id.layoutData)
    LinearLayout layoutData;
    @BindView(R.id.txtNoSong)
    TextView txtNoSong;
    @BindView(R.id.searchView)
    SearchView searchView;

    private SongAdapter mAdapterSong;

    /**
     * Replaced wholesale by the loaded list; the adapter callbacks index into it by position.
     */
    private ArrayList<SongData> mSongList = new ArrayList<>();

    /**
     * One player is reused for every preview; onDestroy sets it to null after release, which is
     * why each player method checks for null.
     */
    private MediaPlayer mPlayer = new MediaPlayer();

    private int tempPrevPos = -1;
    /**
     * Position of the row that is currently playing, or -1 when nothing is playing or playback was
     * paused.
     */
    private int CurrentPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558452);
        ButterKnife.bind(SongActivity.this);
        listSong.setLayoutManager(new LinearLayoutManager(SongActivity.this));

        listSong.setHasFixedSize(true);

        InitSearchView();

        // The media query runs off the main thread on the shared thread pool, and its result is
        // applied in onPostExecute.
        new GetSongList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        $(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Called on the main thread with the loaded list; an empty list swaps the content for the
     * no-songs message and leaves mAdapterSong null, which the search and back handlers check for.
     */
    private void GetSongData(ArrayList<SongData> listOfSong) {
        mSongList = listOfSong;
        if (mSongList.size() == 0) {
            layoutData.setVisibility(View.GONE);
            txtNoSong.setVisibility(View.VISIBLE);
        } else {

            mAdapterSong = new SongAdapter(this, mSongList, new SongAdapter.OnSongItemClickListener() {
                @Override
                public void onSongClick(int position) {

                    // Tapping a row toggles playback for that position.
                    StartPlayer(mSongList.get(position).getSongData(), position);

                }

                @Override
                public void onSongUse(int position) {

                    // The chosen song is kept in GlobalData and its file path is returned as the
                    // activity result.
                    GlobalData.mSongData = mSongList.get(position);
                    SendResult(mSongList.get(position).getSongData());

                }
            });
            listSong.setAdapter(mAdapterSong);
            mAdapterSong.notifyDataSetChanged();
            // Only logs; ResetPlayer prepares synchronously, so playback does not wait for this
            // callback.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtil.e("MediaPlayer", "Prepare Complete...");

                }
            });
        }
    }

    /**
     * A tap on the row that is playing pauses it and clears CurrentPos; any other tap, including
     * another tap on the paused row, resets the player and starts that file from the beginning.
     * For example, tapping row 2 plays it, tapping it again pauses it, a third tap restarts it,
     * and tapping row 4 switches to row 4.
     */
    private void StartPlayer(String songData, int currentPos) {

        if (mPlayer != null) {

            if (mPlayer.isPlaying() && CurrentPos == currentPos) {
                LogUtil.e("MediaPlayer", "Pause..");
                mPlayer.pause();
                CurrentPos = -1;
            } else {
                LogUtil.e("MediaPlayer", "Start..");
                CurrentPos = currentPos;
                ResetPlayer(songData);
            }
        }
    }

    private void ResetPlayer(String songData) {
        if (mPlayer != null) {
            LogUtil.e("MediaPlayer", "ResetPlayer..\t" + songData);
            // reset puts the player back into its idle state, which setDataSource needs whatever
            // state the previous song left it in.
            mPlayer.reset();
            try {
                mPlayer.setDataSource(songData);
                mPlayer.setLooping(true);
                // prepare blocks the calling thread until the file is ready; an IOException is
                // only logged, and the player is left unstarted.
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void StopPlayer() {
        if (mPlayer != null) {
            LogUtil.e("MediaPlayer", "StopPlayer..");
            mPlayer.stop();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopPlayer();
        // After release the player is set to null, so the null checks make any later player calls
        // do nothing.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops playback; the next row tap calls reset, so a stopped player can
        // still play again.
        StopPlayer();
    }

    @Override
    public void onBackPressed() {
        // While the search field is expanded, back collapses it and refreshes the list instead of
        // leaving the screen.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
            if (mAdapterSong != null)
                mAdapterSong.notifyDataSetChanged();
            LogUtil.e("onBackPressed", " Clear Text.......");
        } else {
            LogUtil.e("onBackPressed", " Back.........");
            super.onBackPressed();
        }
    }

    private void InitSearchView() {
        searchView.setOnQueryTextListener(this);
        final EditText mSearchEditText = searchView.findViewById(R.id.search_src_text);
        View v = searchView.findViewById(R.id.search_plate);
        v.setBackgroundColor(Color.TRANSPARENT);
        mSearchEditText.setHintTextColor(ContextCompat.getColor(SongActivity.this, 2131099720));
        mSearchEditText.setTextColor(ContextCompat.getColor(SongActivity.this, 2131099700));
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button first clears any query; only when the query is already empty
                // does it fall back to the back handling, which collapses the search.
                if (!mSearchEditText.getText().toString().equals("")) {
                    searchView.setQuery("", false);
                } else
                    onBackPressed(); // or close the searchview.
            }
        });
        // Gaining focus opens the soft keyboard for the focused text field.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showInputMethod(view.findFocus());
                }
            }
        });
        // The search view is made non-focusable and the keyboard is hidden so the keyboard does
        // not pop up when the screen opens.
        searchView.setFocusable(false);
        GlobalData.hideKeyboard(SongActivity.this);
    }

    private void showInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the default handling, since filtering already happens
        // on each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The query is lower-cased with the default locale before filtering, and returning true
        // marks the change as handled.
        String text = newText.toLowerCase(Locale.getDefault());

        // The adapter only exists once songs have been loaded
        if (mAdapterSong != null)
            mAdapterSong.filter(text);

        return true;
    }

    private void SendResult(String songData) {

        // The path goes back under the key mAudioPath with RESULT_OK to the activity that started
        // this one for a result.
        Intent data = new Intent();
        data.putExtra("mAudioPath", songData);
        setResult(RESULT_OK, data);
        finish();
    }

    @SuppressLint("StaticFieldLeak")
    private class GetSongList extends AsyncTask<Void, Void, ArrayList<SongData>> {
        @Override
        protected void onPreExecute() {
            // The loading dialog is stored in mDialog here and hidden in onPostExecute after the
            // list is applied.
            mDialog = GlobalData.ShowLoading(SongActivity.this);
            LogUtil.d("SongData", "Preogress.. Showwww");
        }

        @Override
        protected ArrayList<SongData> doInBackground(Void... params) {
            ArrayList<SongData> arrayList = new ArrayList<>();

            // The column name is used only as the first sort key: rows are ordered by IS_MUSIC
            // ascending, then by id with the newest first; the query has no selection, so rows are
            // not filtered by it.
            String selection = MediaStore.Audio.Media.IS_MUSIC;
            String sortOrder = selection + "," + MediaStore.Audio.Media._ID + " DESC";

            Cursor mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    SongData mSongModel = new SongData();
                    try {
                        int duraitons = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        String songTitle = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        String songData = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        // The album art URI is the album art content path with the row's album id
                        // appended.
                        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));

                        mSongModel.setSongId(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                        mSongModel.setSongTitle(songTitle);
                        mSongModel.setSongArtist(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                        mSongModel.setSongData(songData);
                        mSongModel.setSongDuration(duraitons);
                        mSongModel.setSongUri(albumArtUri);

                        LogUtil.e("SongData", songData + " == " + albumArtUri.toString());

                        // For titles of the form Artist-Song, the part before the first hyphen
                        // fills in a missing artist.
                        if (mSongModel.getSongTitle().contains("-")) {
                            String[] mStrings = mSongModel.getSongTitle().split("-");
                            if (TextUtils.isEmpty(mSongModel.getSongArtist())) {
                                mSongModel.setSongArtist(mStrings[0]);
                            }

                            if (TextUtils.isEmpty(mSongModel.getSongTitle())) {
                                mSongModel.setSongTitle(mStrings[1]);
                            }
                        }

                        // Tracks of 5000 ms or less are dropped, so a 4-second clip never appears
                        // in the list.
                        if (mSongModel.getSongDuration() > 5000)
                            arrayList.add(mSongModel);

                    } catch (Throwable ex) {
                        // A row that throws is logged and skipped, and the loop continues with the
                        // next row.
                        LogUtil.e("GetSongList", "Exception Error : " + ex.getMessage());
                    }
                }
                mCursor.close();
            }
            return arrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<SongData> result) {
            GetSongData(result);
            LogUtil.d("SongData", "Preogress.. Hidee");
            GlobalData.HideDialog(mDialog);
        }
    }
}
