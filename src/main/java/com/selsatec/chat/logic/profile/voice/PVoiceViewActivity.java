/*
 * Shows a grid of one user's voice clips, lets the viewer play them and, on their own profile,
 * record, upload and delete clips. requestData fetches the list from the server, and onDataLoaded
 * parses the JSON rows into PhotoItem grid rows. The inner PVoiceGridAdapter binds each row, and
 * its VoicePlayer tracks the single playingItem that drives the animated play icon. A clip that is
 * not yet on disk is downloaded first and played from the download callback. Recording goes
 * through UploadPVoiceDialog, and the recorded path is uploaded before a fresh loadData; a
 * deletion runs DeletePVoiceTask and then removes the row.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import media.AudioPlayer;
import httpbase.FileDownloader;
import permission.PermissionHelper;
import app.ui.helper.ActivityIntents;
import app.ui.helper.ObservedDialog;
import app.voice.VoiceFiles;
import task.AsyncTaskBase;
import widget.SimpleGridView;

/**
 * “个人”-“语音说说”列表界面。
 */
public class PVoiceViewActivity extends DataLoadableActivity
{
    private static final String TAG = PVoiceViewActivity.class.getSimpleName();

    /** 要查看其语音说说的用户uid */
    private String targetUid = null;
    /** true表示当前列表的打开的是用户自己的语音说说,否则就是别人的语音说说 */
    private boolean ownProfile = false;

    /** 没有语音说说时的 UI */
    private LinearLayout emptyView = null;
    /** 语音说说列表 */
    private SimpleGridView gridView = null;
    /** 录音对话框 */
    private UploadPVoiceDialog uploadDialog = null;
    /** 上传语音时的进度提示框 */
    private AProgressDialog progressDialog = null;

    /** 语音说说列表的适配器 */
    class PVoiceGridAdapter extends SimpleGridView.GridAdapter
    {
        /**
         * 播放声音相关的业务类。
         * */
        private class VoicePlayer
        {
            /**
             * Created once in the VoicePlayer constructor. Its completion observer clears
             * playingItem, and releaseAudio frees it when the activity is destroyed.
             */
            private AudioPlayer audioPlayer = null;

            /**
             * 跟当前播放对比，看传进来的参数是否正在播放。
             * */
            private boolean isCurrentItem(ProfileHelper.PhotoItem item)
            {
                // The comparison is by identity, so only the exact PhotoItem instance passed to
                // setCurrentItem counts as playing. The null check stops a null item from matching
                // when nothing is playing.
                return (playingItem != null) && (playingItem == item);
            }

            /**
             * 释放播放器。
             * */
            private void releaseAudio()
            {
                // Reached through the adapter's release during onDestroy; the player is not
                // created again afterwards.
                audioPlayer.release();
            }

            /**
             * 清除当前播放记录并停止播放。
             * */
            private void restartAudio()
            {
                // Clears playingItem and refreshes the grid before stopping, so the icon reverts
                // even if stop throws; a stop failure is only logged. Reached when the user taps
                // the row that is already playing, so it acts as a stop.
                stopPlaying(true);
                try
                {
                    audioPlayer.stop();
                }
                catch (Exception e)
                {
                    Log.w(TAG, e);
                }
            }

            /**
             * 尝试播放指定的声音对象（本地没有该文件时先下载）。
             *
             * @param item
             * @return 如果播放成功则返回true,否则返回false
             * */
            private boolean playItemFile(final ProfileHelper.PhotoItem item)
            {
                // PlayClickListener sets playingItem just before calling this method; if it is
                // null, nothing is played and false is returned.
                ProfileHelper.PhotoItem currentItem = playingItem;
                if(currentItem != null)
                {
                    String fileName = item.getFileName();
                    if(fileName != null)
                    {
                        String localFile = VoicePaths.getVoiceDirWithSlash(context) + fileName;
                        if(new File(localFile).exists())
                        {
                            try
                            {
                                audioPlayer.play(localFile);
                                return true;
                            }
                            catch (Exception e1)
                            {
                                // A play failure shows a toast and returns false, and the caller
                                // then clears the playing state.
                                WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
                                return false;
                            }
                        }
                        else
                        {
                            // The file is missing locally, so an async download is started into
                            // the voice dir under the same file name. The method still returns
                            // false, so the caller clears playingItem at once;
                            // onPostExecute_onSucess sets it again once the file is playable.
                            FileDownloader.DownloadTask task = new FileDownloader.DownloadTask((Activity)context, VoicePaths.getDownloadUrl(context, targetUid, fileName)
                                    , VoicePaths.getVoiceDir(context), fileName, 0
                            )
                            {
                                @Override
                                protected void onPostExecute_onSucess(String savedAtLocal)
                                {
                                    try
                                    {
                                        // Plays from the path the downloader reports and marks the
                                        // item current without refreshing. It then sets status 2,
                                        // which hides the progress bar in updateProgress, so that
                                        // a single refresh covers both changes.
                                        audioPlayer.play(savedAtLocal);
                                        setCurrentItem(item, false);
                                        item.getDownloadInfo().setStatus(2);
                                        notifyDataSetChanged();
                                    }
                                    catch (Exception localException)
                                    {
                                        WidgetUtils.showToast(PVoiceGridAdapter.this.context,
                                                PVoiceGridAdapter.this.context.getString(R.string.chat_playvoice_play_faild3), WidgetUtils.ToastType.WARN);

                                        // Clears the current item so the row stops showing the
                                        // playing animation.
                                        stopPlaying(true);
                                    }
                                }

                                @Override
                                protected void onPostExecute_onException(Exception exception)
                                {
                                    WidgetUtils.showToast(PVoiceGridAdapter.this.context,
                                            PVoiceGridAdapter.this.context.getString(R.string.chat_playvoice_play_faild4), WidgetUtils.ToastType.WARN);

                                    // Status 3 hides the progress bar, and stopPlaying(true)
                                    // refreshes the grid so the change takes effect.
                                    item.getDownloadInfo().setStatus(3);
                                    stopPlaying(true);
                                }

                                // Receives the values from onProgressUpdate. Only the first value
                                // is stored, and updateProgress shows it while the status is 1.
                                protected void onProgress(Integer... progresses)
                                {
                                    item.getDownloadInfo().setProgress(progresses[0]);
                                    notifyDataSetChanged();
                                }

                                @Override
                                protected void onPreExecute()
                                {
                                    // Status 1 is the only value for which updateProgress shows
                                    // the progress bar.
                                    item.getDownloadInfo().setStatus(1);
                                    notifyDataSetChanged();
                                }

                                @Override
                                protected void onProgressUpdate(Integer... values)
                                {
                                    onProgress(values);
                                }
                            };
                            // Runs asynchronously; the callbacks above update the item and the
                            // grid.
                            task.execute();
                        }
                    }
                }

                // Also reached when playingItem or the file name is null, and right after a
                // download has been started.
                return false;
            }

            /**
             * 清除当前的声音播放对象。
             *
             * @param clear_current 该值为true表示同时刷新列表，否则不刷新。
             * */
            private void stopPlaying(boolean clear_current)
            {
                // With null as the current item, isCurrentItem is false for every row;
                // clear_current only decides whether the grid refreshes.
                setCurrentItem(null, clear_current);
            }

            /**
             * 声音播放插件初始化工作。
             * */
            public VoicePlayer()
            {
                audioPlayer = new ObservedDialog(context, true);
                // The observer is registered at once, so the playing icon resets after any clip
                // that plays to its end.
                audioPlayer.setCompletionObserver(new Observer()
                {
                    @Override
                    public void update(Observable o, Object arg)
                    {
                        // 播放结束后清除当前播放对象
                        stopPlaying(true);
                    }
                });
            }

            /**
             * 设置当前的声音播放对象，通常在点击了某一个播放按钮时调用。
             * <p>
             * 注意：本方法只更改当前播放对象（用于列表图标的显示），真正的播放请调用
             * playItemFile(ProfileHelper.PhotoItem)来完成。
             *
             * @param item 指定要播放的声音对象，该参数为null表示没有正在播放的对象
             * @param autoRefresh true则自动刷新列表，否则不刷新
             * */
            private void setCurrentItem(ProfileHelper.PhotoItem item, boolean autoRefresh)
            {
                // Only one item can be current. Setting a new one replaces the previous one, whose
                // icon reverts on the next refresh.
                playingItem = item;
                if (autoRefresh)
                    notifyDataSetChanged();
            }
        }

        /**
         * “播放”点击时间监听器。
         */
        private class PlayClickListener implements View.OnClickListener
        {
            /**
             * Reassigned on every getView bind, because the listener lives in the tag of a view
             * that can be recycled.
             */
            private ProfileHelper.PhotoItem item = null;

            public void setItem(ProfileHelper.PhotoItem item)
            {
                this.item = item;
            }

            @Override
            public void onClick(View v)
            {
                //--- 点击的是当前正在播放的对象则停止播放，否则播放点击的对象
                if(player.isCurrentItem(item))
                {
                    // Tapping the row that is playing stops it instead of starting it again.
                    player.restartAudio();
                }
                else
                {
                    // The item is made current, with a refresh, before playback so that
                    // playItemFile sees a non-null playingItem. If playItemFile returns false,
                    // because it failed or a download started, the state is cleared again.
                    player.setCurrentItem(item, true);
                    if(!player.playItemFile(item))
                        player.stopPlaying(true);
                }
            }
        }

        /**
         * 删除图标点击监听器类。
         * */
        class DeleteClickListener implements View.OnClickListener
        {
            /**
             * Row index of the bound view, updated on each getView. DeletePVoiceTask reads it when
             * the delete result arrives.
             */
            int position = 0;

            private DeleteClickListener()
            {
            }

            public void setPosition(int position)
            {
                this.position = position;
            }

            class DeleteConfirmListener implements DialogInterface.OnClickListener
            {
                /**
                 * Kept so that the delete task can read the row position from the listener.
                 */
                final DeleteClickListener clickListener;
                /**
                 * The item captured when the delete icon was tapped; its resource id and file name
                 * identify the clip on the server.
                 */
                final ProfileHelper.PhotoItem photo;

                DeleteConfirmListener(DeleteClickListener clickListener,ProfileHelper.PhotoItem photo)
                {
                    this.clickListener = clickListener;
                    this.photo = photo;
                }

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Runs the server delete asynchronously and shows a deleting message; the row
                    // is removed only in the task's onTaskResult.
                    new DeletePVoiceTask(this, PVoiceGridAdapter.this.context, PVoiceViewActivity.this.getResString(R.string.chat_from_server_deleting)).execute();
                }
            }

            @Override
            public void onClick(View v)
            {
                // Resolves the item now so the confirm listener holds this exact PhotoItem; the
                // result is null if the position is out of range.
                ProfileHelper.PhotoItem item = PVoiceGridAdapter.this.getPhotoItem(position);

                //--- shows confirm dialog
                new AlertDialogHelper.AlertDialogBuilder(PVoiceGridAdapter.this.context).setTitle(
                        R.string.general_prompt).setMessage(PVoiceViewActivity.this
                        .getResString(R.string.main_more_profile_pvoice_viewall_deletehint))
                        .setPositiveButton(R.string.general_yes, new DeleteConfirmListener(this, item))
                        .setNegativeButton(PVoiceGridAdapter.this.context
                                .getString(R.string.general_no), null)
                        .show();
            }
        }

        /**
         * 当前正在播放的item，本参数为null表示当前没有正在播放的item.
         */
        private ProfileHelper.PhotoItem playingItem = null;

        /**
         * 播放相关的业务逻辑都封装到此对象里隔离。
         */
        private VoicePlayer player = null;

        /**
         * The playing row gets an animated drawable that starts at once. Every other row gets the
         * static voice icon, which also replaces a leftover animation on recycled views.
         */
        protected void updatePlayIcon(ProfileHelper.PhotoItem item, ImageView playStatusView)
        {
            if(player.isCurrentItem(item))
            {
                //-- 播放的时候播放动画
                playStatusView.setImageResource(R.drawable.main_more_profile_pvoice_playing_anim);
                ((AnimationDrawable)playStatusView.getDrawable()).start();
            }
            else
            {
                playStatusView.setImageResource(R.drawable.main_more_profile_pvoice_gridview_item_voice_icon);
            }
        }

        protected void updateProgress(ProfileHelper.PhotoItem item, ProgressBar downloadProgress)
        {
            // Status values set in this class are 1 before a download, 2 on success and 3 on
            // failure. Statuses 0, 2 and 3 hide the bar; any other value leaves its visibility
            // unchanged.
            int status = item.getDownloadInfo().getStatus();

            switch (status)
            {
                case 1:
                    downloadProgress.setVisibility(View.VISIBLE);
                    // Shows the value last stored by the download's onProgress.
                    downloadProgress.setProgress(item.getDownloadInfo().getProgress());
                    break;

                case 0:
                case 2:
                case 3:
                    downloadProgress.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Must be called when the list is torn down; onDestroy does so.
         */
        public void release()
        {
            player.releaseAudio();
        }

        /**
         * 构造函数。
         */
        public PVoiceGridAdapter(Activity context, int itemLayoutResID, int gridViewId, int infoTextId)
        {
            super(context, itemLayoutResID, gridViewId, infoTextId);

            // VoicePlayer uses the adapter's context, so it is built only after the super
            // constructor has run.
            player = new VoicePlayer();
        }

        public ProfileHelper.PhotoItem getPhotoItem(int i)
        {
            ProfileHelper.PhotoItem data = null;

            // Valid indices are 0 to size-1; with 3 rows, for example, an index of 3 or -1 returns
            // null.
            if((i >= 0) && (i <= listData.size()-1))
            {
                SimpleGridView.GridItem gridItem = (SimpleGridView.GridItem) listData.get(i);
                if (gridItem != null)
                    data = (ProfileHelper.PhotoItem) gridItem.getData();
            }

            return data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView为null时需要新建条目视图
            boolean createNew = (convertView == null);

            // A position with no item yields null instead of a view.
            ProfileHelper.PhotoItem item = getPhotoItem(position);
            if(item == null)
            {
                return null;
            }

            // A new row view is inflated only when no recycled view is supplied.
            if (createNew)
            {
                convertView = layoutInflater.inflate(itemResId, null);
            }

            ViewGroup voiceClickableMainFL = (ViewGroup) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL);
            ViewGroup deleteView = (ViewGroup) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_deleteView_RL);
            TextView infoTextView = (TextView) convertView.findViewById(textViewResId);
            TextView downloadCountView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_downloadCountView);
            TextView fileSizeHumanView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_fileSizeHumanView);
            TextView durationView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_duationView);
            ImageView playStatusView = (ImageView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_playStatus_for_voice);
            ProgressBar downloadProgress = (ProgressBar) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_downloadProgress_for_voice);

            // populate each components
            if (createNew)
            {
                // Listeners are created once for each inflated view and kept in the view tags, so
                // rebinding only swaps their item and position.
                PlayClickListener playClickListener = new PlayClickListener();
                voiceClickableMainFL.setOnClickListener(playClickListener);
                voiceClickableMainFL.setTag(playClickListener);

                DeleteClickListener deleteClickListener = new DeleteClickListener();
                deleteView.setOnClickListener(deleteClickListener); // add click listener
                deleteView.setTag(deleteClickListener); // set data object
            }

            // The delete icon is shown only on the user's own clips.
            deleteView.setVisibility(ownProfile ? View.VISIBLE : View.GONE);

            downloadCountView.setText(item.getDownloadCount());
            fileSizeHumanView.setText(item.getFileSizeHuman());

            String fileName = item.getFileName();
            if(fileName != null)
                durationView.setText(VoiceFiles.parseDurationSeconds(fileName)+"''");

            updatePlayIcon(item, playStatusView);
            updateProgress(item, downloadProgress);

            ((PlayClickListener)voiceClickableMainFL.getTag()).setItem(item);
            ((DeleteClickListener)deleteView.getTag()).setPosition(position); // update data

            return convertView;
        }


        @Override
        public void notifyDataSetChanged()
        {
            // After the base refresh, getCount decides whether the empty layout or the grid is
            // shown; after the last row is deleted, the count is 0 and the empty view appears.
            // emptyView is assigned in onInitData before the first refresh there.
            super.notifyDataSetChanged();
            // when no data found, show the empty view
            if (getCount() <= 0)
            {
                emptyView.setVisibility(View.VISIBLE);

                // Guarded because gridView is assigned only after createGridView returns.
                if(gridView != null)
                    gridView.setVisibility(View.GONE);
            }
            else
            {
                emptyView.setVisibility(View.GONE);

                if(gridView != null)
                    gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void uploadVoice(String actualFilePath)
    {
        // Sends the recorded file, and the callbacks below drive the progress dialog and the
        // toasts.
        VoiceFiles.sendVoice(PVoiceViewActivity.this, actualFilePath, new Message.SendStatusSecondaryResult()
        {
            @Override
            public void processing()
            {
                // Shows the dialog created in onInitData.
                progressDialog.show();
            }

            @Override
            public void processFaild()
            {
                // Dismisses the dialog only while it is showing.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                WidgetUtils.showToast(PVoiceViewActivity.this, PVoiceViewActivity.this.getResString(R.string.main_more_profile_pvoice_viewall_uploadfaild), WidgetUtils.ToastType.WARN);
            }

            @Override
            public void processOk()
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // On success the list is reloaded from the server instead of being updated
                // locally, so the new clip appears with the server's data.
                WidgetUtils.showToast(PVoiceViewActivity.this, PVoiceViewActivity.this.getResString(R.string.main_more_profile_pvoice_viewall_uploadok), WidgetUtils.ToastType.OK);

                //request again from server
                PVoiceViewActivity.this.loadData();
            }
        }
        , true);
    }

    @Override
    protected void onPrepare()
    {
        // Expects at least two entries: index 0 is the target uid string and index 1 is a Boolean
        // for the own profile. A null at index 1 fails when it is unboxed.
        ArrayList args = ActivityIntents.getVoiceArgs(getIntent());
        this.targetUid = (String)args.get(0);
        this.ownProfile = (Boolean) args.get(1);
    }

    @Override
    protected void onInitViews()
    {
        // onInitData makes this button visible only on the user's own profile.
        getTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //--点击通用按钮去弹窗录音
                PermissionHelper.requestRecordAudioPermission(PVoiceViewActivity.this, new Observer()
                {
                    @Override
                    public void update(Observable o, Object arg)
                    {
                        // The dialog is created on the first permission callback and reused after
                        // that; its show() starts recording at once.
                        if (uploadDialog == null)
                            uploadDialog = new UploadPVoiceDialog(PVoiceViewActivity.this)
                                    {
                                        @Override
                                        protected void onRecorded(String actualFilePath)
                                        {
                                            //--向服务器上传
                                            uploadVoice(actualFilePath);
                                        }
                                    };

                        uploadDialog.show();
                    }
                }, null);
            }
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        // Sets the title bar id that getTitleBar uses in this layout.
        titleBarId = R.id.main_more_profile_pvoice_gridview_list_titleBar;

        setContentView(R.layout.main_more_profile_pvoice_gridview_list);

        //---没有语音说说时将显示该布局
        emptyView = (LinearLayout) findViewById(R.id.main_more_profile_pvoice_gridview_list_noAlarmsLL);

        // The grid starts with an empty list; rows arrive in onDataLoaded.
        gridView = createGridView(PVoiceViewActivity.this, createItemList(PVoiceViewActivity.this));

        ViewGroup contentLL = (ViewGroup) findViewById(R.id.main_more_profile_pvoice_gridview_list_contentLL);
        contentLL.addView(gridView);

        // Shown by uploadVoice while a recording is being sent.
        progressDialog = new AProgressDialog(this, getResString(R.string.main_more_profile_pvoice_viewall_uploading));

        // The own profile gets the add button and the own-profile title; any other profile hides
        // the button and uses the other title.
        int titleStrId = 0;
        if (ownProfile)
        {
            getTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
            getTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_more_profile_voice_add_btn);
            titleStrId = R.string.main_more_profile_pvoice_viewall_forme_title;
        }
        else
        {
            getTitleBar().getRightGeneralButton().setVisibility(View.GONE);
            titleStrId = R.string.main_more_profile_pvoice_viewall_forother_title;
        }
        setTitle(getResString(titleStrId));

        // Refreshes right away so the empty view shows while the list is still empty before data
        // loads.
        gridView.getGridViewAdapter().notifyDataSetChanged(); //immediately show every thing
    }

    private SimpleGridView createGridView(Activity context, ArrayList list)
    {
        SimpleGridView gridView = new SimpleGridView(context,
                R.layout.main_more_profile_pvoice_gridview,
                R.id.main_more_profile_pvoice_gridview_id,
                R.layout.main_more_profile_pvoice_gridview_item,
                R.id.main_more_profile_pvoice_gridview_item_textView,
                R.id.main_more_profile_pvoice_gridview_item_imageView,
                list)
        {
            @Override
            protected SimpleGridView.GridAdapter createAdapter(Activity context, int itemLayoutResID, int gridViewId, int infoTextId, ArrayList b)
            {
                // The grid's adapter is always a PVoiceGridAdapter, so the casts in onDestroy
                // hold.
                PVoiceGridAdapter adapter = new PVoiceGridAdapter(context, itemLayoutResID, gridViewId, infoTextId);
                adapter.setListData(b);
                return adapter;
            }
        };


        return gridView;
    }

    private ArrayList createItemList(Activity context)
    {
        // The initial list is always empty.
        return new ArrayList<>();
    }

    private SimpleGridView.ItemClickListener createItemData(Context context, final Object photoPath)
    {
        // Wraps the PhotoItem as the data of the grid item. Clicking the item itself does nothing,
        // because playing and deleting use their own listeners.
        return new SimpleGridView.ItemClickListener(photoPath)
        {
            @Override
            public void onItemClick(Object itemRef)
            {
            }
        };
    }

    //--从服务器查询音频的基本信息
    @Override
    protected DataFromServer requestData(String... args)
    {
        // Asks the server for the target user's clips; the same argument 1 is passed to parseItem
        // in onDataLoaded.
        return ProfileHelper.queryFromServer(targetUid, 1);
    }
    @Override
    protected void onDataLoaded(Object resultObj)
    {
        if(resultObj != null)
        {
            // The result is expected to be a JSON array of arrays, and each inner array becomes
            // one PhotoItem.
            String result = (String) resultObj;
            Gson jsonToObject = new Gson();
            Vector resultVector = jsonToObject.fromJson(result, new TypeToken<Vector<Vector>>() {}.getType());

            //--将返回的数据转换为列表条目并刷新gridView
            ArrayList gridRows = new ArrayList();
            for (Vector item : (Vector<Vector>) resultVector)
            {
                ProfileHelper.PhotoItem photoItem = ProfileHelper.parseItem(item, targetUid, 1);
                gridRows.add(new SimpleGridView.GridItem(createItemData(PVoiceViewActivity.this, photoItem), "", null));
            }

            // Replaces the whole list, and the following refresh also switches between the empty
            // view and the grid.
            gridView.getGridViewAdapter().setListData(gridRows);
            gridView.getGridViewAdapter().notifyDataSetChanged(); //immediately show every thing
        }
        else
        {
            Log.w(PVoiceViewActivity.class.getSimpleName(), "result==null!!");
        }
    }

    @Override
    public void finish()
    {
        // Returns the current clip count to the caller under the key __current_count_, with
        // RESULT_OK even when nothing changed.
        Bundle userInfos = new Bundle();
        userInfos.putInt("__current_count_", gridView.getGridViewAdapter().getCount());
        Intent result = new Intent();
        result.putExtras(userInfos);
        PVoiceViewActivity.this.setResult(Activity.RESULT_OK, result);

        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the audio player and dismisses the recording dialog; its dismiss also stops any
        // recording.
        if(gridView.getGridViewAdapter() != null)
            ((PVoiceGridAdapter)gridView.getGridViewAdapter()).release();

        if(uploadDialog != null)
            uploadDialog.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The dialog's hide() stops recording, so leaving the screen ends any recording in
        // progress.
        if(uploadDialog != null)
            uploadDialog.hide();
    }

    /** 删除一条语音说说的异步任务 */
    class DeletePVoiceTask extends AsyncTaskBase
    {
        /**
         * Holds the confirmed item and, through its listener, the row position.
         */
        final PVoiceGridAdapter.DeleteClickListener.DeleteConfirmListener confirmListener;

        DeletePVoiceTask(PVoiceGridAdapter.DeleteClickListener.DeleteConfirmListener confirmListener, Context context, String title)
        {
            super(context, title);
            this.confirmListener = confirmListener;
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            // Runs off the UI thread and returns the server's reply to the delete call.
            return queryPhoto();
        }

        /**
         * Removes the row at the position the delete listener holds when the result arrives; the
         * server reply is not inspected here.
         */
        @Override
        protected void onTaskResult(Object result)
        {
            //--从列表中移除该条目
            gridView.getGridViewAdapter().removeItem(confirmListener.clickListener.position);
        }

        protected DataFromServer queryPhoto(String... args)
        {
            // The server delete is keyed by the item's resource id and file name.
            return ProfileHelper.deleteFromServer(confirmListener.photo.getResourceId(), confirmListener.photo.getFileName());
        }
    }
}
