/*
 * Clears a finished frame's data, watermark and valid flag, then returns the object to a
 * synchronized pool that holds up to ten.
 */
package io.dcloud.uniplugin.entity;

import androidx.core.util.Pools;

/**
 * 回收已编码的帧对象。
 */
public class EncoderPool {
    private final Pools.Pool<EncoderEntity> pool = new Pools.SynchronizedPool<>(10);

    public void release(EncoderEntity entity) {
        entity.data = null;
        entity.waterMark = null;
        entity.valid = false;
        pool.release(entity);
    }
}
