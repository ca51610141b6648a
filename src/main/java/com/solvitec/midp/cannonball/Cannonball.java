/*
 * MIDlet entry point. The constructor publishes the static instance, tries to create a tone player
 * and ignores any failure, then shows a new GameView and starts it. startApp and pauseApp forward
 * to the view's showNotify and hideNotify, and destroyApp releases the view's resources, drops the
 * view and reports destruction.
 */
package com.solvitec.midp.cannonball;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

public class Cannonball extends MIDlet
{
    public static Cannonball instance;

    private GameView screen;

    public Cannonball()
    {
        instance = this;

        try
        {
            Manager.createPlayer("device://tone");
        }
        catch (Exception e) {}

        screen = new GameView();
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
    }

    public final void startApp()
    {
        screen.showNotify();
    }

    public final void pauseApp()
    {
        screen.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        // A repeated call finds screen already null and skips the release.
        if (screen != null)
        {
            screen.releaseResources();
            screen = null;
        }
        System.gc();
        notifyDestroyed();
    }

    public final void exit()
    {
        try
        {
            destroyApp(false);
        }
        catch (Exception e) {}
    }

    public final void vibrate()
    {
        Display.getDisplay(this).vibrate(1000);
    }
}
