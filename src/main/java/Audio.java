final class Audio
{
	static void stopAll() {
	}

	static void releaseAll() {
	}
}
