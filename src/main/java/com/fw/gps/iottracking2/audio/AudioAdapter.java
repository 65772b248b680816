/*
 * Adapter over a caller-owned list of audio records. A row is aligned right when the record is
 * from me and left otherwise. Tapping the length label plays the record's path through one
 * MediaPlayer shared by all rows, and starting a new clip releases the previous one. In
 * batch-delete mode each row shows a checkbox whose state lives in mSelected; getBatchDelId
 * returns the selected ids, and RemoveBatchDel removes those models from the list and leaves batch
 * mode. stopPlay is public so the owner can release the player.
 */
package com.fw.gps.iottracking2.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 录音列表: 设备录的在左, 本人(App)发起的在右; 点击播放; 批量删除时每行可勾选
 */
public class AudioAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list itself; RemoveBatchDel removes entries from it in place.
     */
    private List<AudioModel> mList;
    private boolean batchDel = false;
    /**
     * AudioModel does not override equals or hashCode, so selection matches by object identity. A
     * model rebuilt from new data counts as unselected.
     */
    private Set<AudioModel> mSelected = new HashSet<AudioModel>();
    private MediaPlayer mPlayer;

    public AudioAdapter(Context context, List<AudioModel> list) {
        mContext = context;
        mList = list;
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.audio_item, parent, false);
        }
        final AudioModel model = mList.get(position);
        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_voice);
        // Gravity, bubble background and checkbox state are set on every bind, because a recycled
        // row may previously have shown the other side.
        layout.setGravity(model.isFromMe() ? Gravity.RIGHT : Gravity.LEFT);
        ((TextView) convertView.findViewById(R.id.textView_date)).setText(model.getDate());
        TextView address = (TextView) convertView.findViewById(R.id.textView_address);
        address.setText(model.getAddress() == null ? "" : model.getAddress());
        TextView length = (TextView) convertView.findViewById(R.id.textView_length);
        // The duration string is shown with a trailing double quote: a time of "5" displays as 5".
        length.setText(model.getTime() + "\"");
        length.setBackgroundResource(model.isFromMe() ? R.drawable.voice_me : R.drawable.voice_device);
        length.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(model.getPath());
            }
        });
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_del);
        checkBox.setVisibility(batchDel ? View.VISIBLE : View.GONE);
        // The tick is restored from mSelected on each bind. Selection changes through an
        // OnClickListener rather than a change listener, so this setChecked does not itself add to
        // or remove from the set.
        checkBox.setChecked(mSelected.contains(model));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    mSelected.add(model);
                } else {
                    mSelected.remove(model);
                }
            }
        });
        return convertView;
    }

    public void setBatchDel(boolean batchDel) {
        this.batchDel = batchDel;
        // Entering or leaving batch mode clears any previous selection.
        mSelected.clear();
        notifyDataSetChanged();
    }

    /** 选中录音的编号, 以逗号分隔; 没有选中时为 null */
    public String getBatchDelId() {
        List<String> ids = new ArrayList<String>();
        // The loop walks mList rather than mSelected, so ids come out in list order. For selected
        // ids "3" and "7" the result is "3,7".
        for (AudioModel model : mList) {
            if (mSelected.contains(model)) {
                ids.add(model.getId());
            }
        }
        return ids.isEmpty() ? null : String.join(",", ids);
    }

    public void RemoveBatchDel() {
        // Removal goes through the iterator, so the list is not changed under the loop.
        Iterator<AudioModel> it = mList.iterator();
        while (it.hasNext()) {
            if (mSelected.contains(it.next())) {
                it.remove();
            }
        }
        setBatchDel(false);
    }

    private void play(String path) {
        // The previous player is released first, so only one clip plays at a time.
        stopPlay();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
            // Preparation is asynchronous: onPrepared starts playback and onCompletion releases
            // the player.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // If setDataSource fails, the half-built player is released so mPlayer returns to
            // null.
            e.printStackTrace();
            stopPlay();
        }
    }

    public void stopPlay() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
