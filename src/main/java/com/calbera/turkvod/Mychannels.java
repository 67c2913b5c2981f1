package com.calbera.turkvod;

/**
 * Lists the favourite channels that Playm3u's toggle writes to Mychannels.xml, the way Favoriler
 * lists Favoriler.xml.
 */
public class Mychannels extends Favoriler {

    @Override
    protected String fileName() {
        return "Mychannels.xml";
    }
}
