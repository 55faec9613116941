final class Countdown
{
	int	delay;
	int	level;
	int	phase;
	int	elapsed;

	Countdown(int characterId, int level0)
	{
		// phase is the seat's name string, 58 more than characterId, e.g. Countdown(2, level0) gives 60.
		// delay starts at 0.
		phase = characterId + 58;
		level = level0;
		elapsed = 0;
	}
}
