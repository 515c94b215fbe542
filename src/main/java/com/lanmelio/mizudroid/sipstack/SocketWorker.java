package com.lanmelio.mizudroid.sipstack;

/**
 * The reader of a local API client connection (SocketConnection). Not used yet.
 */
public final class SocketWorker {
}
