package com.calbera.turkvod.parser;

/**
 * Plays a Star TV page's live stream: the page names its m3u8 address in a src value, which Genel
 * reads, and the variants are offered in the quality dialog.
 */
public class Startv extends Genel {
}
