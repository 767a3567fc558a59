package ca.fentatec.jdryad.timing;

/**
 * Measures the time between calls, like marks on a ticker tape.
 */
public class TickerTapeClock
{
	/**
	 * The first call measures from construction.
	 */
	private long lastMark = System.nanoTime();
	
	public void reset()
	{
		lastMark = System.nanoTime();
	}
	
	/**
	 * The seconds since the previous call or reset.
	 */
	public double getElapsedSeconds()
	{
		long now = System.nanoTime();
		// Example: 1,500,000,000 ns since the last mark gives 1.5 s.
		double elapsed = (now - lastMark) / 1e9;
		lastMark = now;
		return elapsed;
	}
}
