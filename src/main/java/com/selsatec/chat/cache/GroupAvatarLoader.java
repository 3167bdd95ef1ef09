/*
 * Loads user and group avatars into ImageViews through Glide. The Context, Fragment and
 * user-avatar entry points only choose a RequestManager and a URL, then funnel into
 * loadImageWithOptions. That method builds one RequestOptions from the signature, the cache flags,
 * the corner radius and the placeholder and error images, then starts a cross-faded load into the
 * target. Group avatars take their signature from GroupCache.getImageVersion, so marking a group
 * image as updated changes the cache key. Both cache-skip flags take effect only while
 * NetworkState reports the network as enabled.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import avatar.AvatarHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import network.NetworkState;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.MultiTransformation;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * 基于Glide加载用户头像和群头像的工具类。
 */
public abstract class GroupAvatarLoader
{
    /**
     * 加载用户头像。
     *
     * @param actxivity     上下文对象
     * @param uid           用户uid
     * @param glideSignature 图片签名，为null时不设置签名
     * @param target         最终加载后的图片要显示到的imageview
     */
    public static void loadUserAvatar(Context actxivity,
                                      String uid, String glideSignature, ImageView target,
                                      int radius, int placeHolderResId,
                                      boolean skipDiskCache, boolean skipMemoryCache)
    {
        // Glide.with on a context ties the request to that context's lifecycle; the Fragment
        // variant below binds it to the fragment instead.
        RequestManager glide = Glide.with(actxivity);
        // Both user-avatar entry points end here, differing only in how the RequestManager was
        // obtained.
        loadUserAvatarWithGlide(glide,
                uid, glideSignature, target, radius, placeHolderResId,
                skipDiskCache, skipMemoryCache);
    }

    /**
     * 加载用户头像（用于Fragment上下文中的头像加载）。
     *
     * @param fragment     需要绑定此加载且保持生命周期关联的Fragment对象
     * @param uid           用户uid
     * @param glideSignature 图片签名，为null时不设置签名
     * @param target         最终加载后的图片要显示到的imageview
     */
    public static void loadUserAvatarInFragment(Fragment fragment,
                                                String uid, String glideSignature, ImageView target,
                                                int radius, int placeHolderResId,
                                                boolean skipDiskCache, boolean skipMemoryCache)
    {
        RequestManager glide = Glide.with(fragment);
        loadUserAvatarWithGlide(glide,
                uid, glideSignature, target, radius, placeHolderResId,
                skipDiskCache, skipMemoryCache);
    }

    /**
     * 用Glide方式加载用户头像。
     *
     * @param glide          Glide的RequestManager
     * @param uid           用户uid
     * @param glideSignature 图片签名，为null时不设置签名
     * @param target         最终加载后的图片要显示到的imageview
     */
    public static void loadUserAvatarWithGlide(RequestManager glide,
                                               String uid, String glideSignature, ImageView target,
                                               int radius, int placeHolderResId,
                                               boolean skipDiskCache, boolean skipMemoryCache)
    {
        // 构建用户头像HTTP请求地址后加载
        loadImageWithOptions(glide, AvatarHelper.getUserAvatarUrl(uid), glideSignature, target, radius, placeHolderResId, -1,
                skipDiskCache, skipMemoryCache);
    }

    /**
     * 加载群头像，以群头像更新时间戳作为Glide签名。
     *
     * @param glide            Glide的RequestManager，不能为null
     * @param gid               群id
     * @param target            本次加载后的图片显示到目标imageview对象
     * @param radius            图片的圆角半径
     * @param skipMemoryCache   是否跳过内存缓存
     * @param placeHolderResId   占位图及错误图资源ID，为-1时使用默认群头像
     */
    public static void loadGroupAvatar(RequestManager glide
            , String gid
            , ImageView target, int radius
            , boolean skipMemoryCache
            , int placeHolderResId)
    {
        // The disk cache is kept (the signature already marks a changed avatar). Memory cache is
        // skipped only when the caller asks for it and the network is enabled.
        boolean enabled = NetworkState.getInstance().isEnabled();
        // The group cache may be null, in which case no signature is set and Glide keys the image
        // by its URL alone.
        GroupCache groupCache = MyApplication.getInstance().getHelper().getGroupsProvider();
        // 获取群头像签名，用以glide的缓存策略
        String loadSignature = groupCache != null ? groupCache.getImageVersion(gid) : null;

        // A placeHolderResId of -1 selects the default group icon as both the placeholder and the
        // error image; any other value is used for both.
        loadImageWithOptions(glide
                , GroupsFragment.buildAvatarUrl(gid)
                , loadSignature
                , target, radius
                , placeHolderResId != -1 ? placeHolderResId : R.drawable.groupchat_groups_icon_default
                , placeHolderResId != -1 ? placeHolderResId : R.drawable.groupchat_groups_icon_default
                , false
                , skipMemoryCache && enabled);
    }

    /**
     * 按指定地址加载图片。
     *
     * @param actxivity     上下文对象
     * @param imageUrl      图片地址
     * @param glideSignature 图片签名，为null时不设置签名
     * @param target         最终加载后的图片要显示到的imageview
     * @param radius         圆角半径
     * @param placeHolderResId 占位显示图片的资源ID
     * @param errorResId       错误显示图片的资源ID
     * @param skipDiskCache         是否跳过硬盘缓存
     * @param skipMemoryCache 是否跳过内存缓存
     */
    public static void loadUserAvatarSized(Context actxivity, String imageUrl,
                                           String glideSignature, ImageView target, int radius,
                                           int placeHolderResId, int errorResId,
                                           boolean skipDiskCache, boolean skipMemoryCache)
    {
        // Unlike the user-avatar path, the caller supplies the full URL and its own error image.
        loadImageWithOptions(Glide.with(actxivity)
                , imageUrl, glideSignature, target, radius, placeHolderResId
                , errorResId, skipDiskCache, skipMemoryCache);
    }

    /**
     * 用于加载图片本身。
     *
     * @param glide              Glide的RequestManager
     * @param avatarOnlineHttpUrl         图片地址
     * @param avatarLoadSignature  图片签名，为null时不设置签名
     * @param target             程序调用imageview
     * @param radius             圆角半径，大于0时生效
     * @param placeHolderResId       占位图，大于0时生效
     * @param errorResId         错误图，大于0时生效
     * @param skipDiskCache      是否跳过硬盘缓存（仅在NetworkState启用时生效）
     * @param skipMemoiryCache   是否跳过内存缓存（仅在NetworkState启用时生效）
     */
    public static void loadImageWithOptions(RequestManager glide , String avatarOnlineHttpUrl,
                                             String avatarLoadSignature, ImageView target, int radius, int placeHolderResId,
                                             int errorResId, boolean skipDiskCache, boolean skipMemoiryCache)
    {
        // Each option is applied only when its input asks for it. A call with a null signature,
        // radius 0 and resource ids of 0 or -1 gets Glide's defaults, apart from the cross-fade
        // and any cache flags.
        BaseRequestOptions rd = new RequestOptions();
        // The signature becomes part of Glide's cache key, so a different string, such as a new
        // group-image timestamp, forces a fresh fetch instead of reusing the cached image.
        if (avatarLoadSignature != null)
            rd = (RequestOptions) rd.signature(new ObjectKey(avatarLoadSignature));

        boolean enabled = NetworkState.getInstance().isEnabled();
        // While the network is not enabled, both skip flags are forced to false so cached copies
        // stay usable; the caller's flags matter only when it is enabled.
        skipDiskCache = !enabled ? false : skipDiskCache;
        if (skipDiskCache)
        {
            rd = ((RequestOptions) rd
                    .diskCacheStrategy(DiskCacheStrategy.NONE));
        }

        skipMemoiryCache = !enabled ? false : skipMemoiryCache;
        if (skipMemoiryCache)
        {
            rd = ((RequestOptions) rd
                    .skipMemoryCache(true));
        }

        // CenterCrop runs before RoundedCorners so the image fills the view before the corners are
        // cut; radius is taken in dp and converted to pixels by WidgetUtils.dip2px.
        if (radius > 0)
            rd = (RequestOptions) rd.transform(new MultiTransformation(new CenterCrop()
                    , new RoundedCorners(WidgetUtils.dip2px(MyApplication.getInstance()
                    , radius))));

        // Only positive ids are applied, so 0 or -1 means no placeholder.
        if (placeHolderResId > 0)
            rd = (RequestOptions) rd.placeholder(placeHolderResId);

        BaseRequestOptions rd2 = rd;
        // loadUserAvatarWithGlide passes -1 here, so user avatars get no error image from this
        // method.
        if (errorResId > 0)
            rd2 = (RequestOptions) rd2.error(errorResId);

        DrawableCrossFadeFactory.Builder builder = new
                DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true);

        // The cross-fade transition and the assembled options are attached to the load of the URL,
        // and into(target) starts it for that ImageView.
        glide
                .load(avatarOnlineHttpUrl)
                .transition(DrawableTransitionOptions.with(builder.build()))
                .apply(rd2)
                .into(target);
    }
}
