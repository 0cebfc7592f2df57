package io.brararen.data.local.dao;

/**
 * Storage of the media_assets table (MediaAssetEntity). No caller reads it through a query yet.
 */
public interface MediaAssetDao {
}
