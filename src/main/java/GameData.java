/*
 * Level data holder that GameCanvas keeps a reference to; nothing reads a member of it.
 */
final class GameData {
}
