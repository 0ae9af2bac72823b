/*
 * The stage's cached map, tile and sprite data. releaseResources drops it when the stage changes.
 */
final class StageAssets {
	static Object cachedMap;
	static Object cachedMapData;
	static Object cachedTiles;
	static Object cachedTileData;
	static Object cachedSprites;
	static Object cachedSpriteData;
	static Object cachedEffects;
}
