final class Countdown
{
	int	delay;
	int	level;
	int	phase;
	int	elapsed;

	Countdown(int i, int j)
	{
		// phase is the seat's name string, 58 more than i, e.g. Countdown(2, j) gives 60. delay
		// starts at 0.
		phase = i + 58;
		level = j;
		elapsed = 0;
	}
}
