/*
Leaves the splash screen after a short delay without a key press.
Not synchronized with the key handler.
*/

final class SplashTimer extends Thread {
	private BimpReader app = null;

	SplashTimer( BimpReader reader ) {
			app = reader;
	}
	/**
	 * If a key has already dismissed the splash, only the sleep happens.
	 */
	public final void run() {
		try {
			// An interrupt just ends the wait early.
			Thread.sleep( 1500 );
		} catch ( InterruptedException e ) {}
		if( app.book.showSplash ) {
			app.book.dismissSplash();
			app.book.repaint();
		}
	}
}
