/*
 * Sets out playlist storage as Kotlin suspend functions seen from Java: each one-shot method takes
 * a trailing Continuation and returns Object, which is either the result or the coroutine
 * suspension marker, so Java callers must handle both cases.
 */
package io.brararen.data.local.dao;

import io.brararen.data.local.entity.PlaylistEntity;

import kotlin.Unit;

import java.util.Date;
import java.util.List;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

/**
 * Playlist storage keyed by String id. Reads come two ways: a Flow holder, or a
 * one-shot result handed to c.
 */
public interface PlaylistDao {

    Flow<List<PlaylistEntity>> getAllActivePlaylists();

    Flow<List<PlaylistEntity>> getAllPlaylists();

    Flow<PlaylistEntity> getPlaylistById(String playlistId);

    /**
     * Resolves a single value once through c, instead of streaming updates the way getPlaylistById
     * does.
     */
    Object getPlaylistByIdSync(String playlistId, Continuation<? super PlaylistEntity> c);

    Object insertPlaylist(PlaylistEntity playlist, Continuation<? super Unit> c);

    Object insertPlaylists(List<PlaylistEntity> playlists, Continuation<? super Unit> c);

    Object updatePlaylist(PlaylistEntity playlist, Continuation<? super Unit> c);

    Object deletePlaylistById(String playlistId, Continuation<? super Unit> c);

    Object deletePlaylist(PlaylistEntity playlist, Continuation<? super Unit> c);

    Object deleteAllPlaylists(Continuation<? super Unit> c);

    /**
     * Takes just an id and a Date rather than a whole entity, as updatePlaylist does.
     */
    Object updateLastPlayedAt(String playlistId, Date lastPlayedAt, Continuation<? super Unit> c);
}
