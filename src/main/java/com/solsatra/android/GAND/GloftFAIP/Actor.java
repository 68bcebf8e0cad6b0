/*
 * Actors are the world objects of a level: factory methods build one from a short[] record, pick
 * one of four static doubly linked lists (buckets) from its layer, and append it at the tail. Each
 * frame, tickAll walks buckets 0 to 3 and calls tick, which advances animations, runs idle or AI
 * logic by kind and refreshes the screen position; runFrameLogic and runDrawLogic then draw by
 * kind. Hit tests search buckets from the newest actor backwards, while the find helpers scan from
 * the oldest. Movement asks the shared GameController path finder for a cell path, which
 * advancePath and walkPath then follow. Bucket heads and tails, the iteration cursor, the pair
 * table and the tmpBox scratch rectangle are static and shared by every actor.
 */
package com.solsatra.android.GAND.GloftFAIP;

public class Actor {
   public int x;
   public int y;
   public int id;
   public int kind;
   public int type;
   public int spriteSetId;
   public int animId;
   /**
    * Static frame index; -1 or any negative value means no frame, and every frame-drawing method
    * then draws nothing.
    */
   public int frame;
   /**
    * AI state read by updateAi: 0 idle, 1 walking to a random spot, 2 playing a one-shot
    * animation, 3 replaying idle after each animation, 4 following a path with no return to idle.
    */
   public int state;
   public SpritePlayer player;
   public int offsetX;
   public int offsetY;
   public int cellX;
   public int cellY;
   public int cellW;
   public int cellH;
   /**
    * Layout depends on the factory: createCounted allocates 9 entries for the named setters,
    * createTiled 6 for its grid, createFull 8 raw values from the record.
    */
   public int[] params;
   /**
    * Allocated with 17 entries by createCounted; clearSlots sets every entry to -1.
    */
   public int[] slots;
   public int ownerId;
   public int groupId;
   public int layer;
   public int rank;
   /**
    * When null, hasPayloadFlag returns false and both payload getters return -1.
    */
   public int[] payload;
   // [0] active, [1] toggled, [2] value, [3] toggled frame, [4] extra value, [5] palette while toggled
   public int[] flags;
   public boolean solid;
   public int screenX;
   public int screenY;
   public Actor next;
   public Actor prev;
   /**
    * The bucket this actor is linked into, or -1 while it is in no list; unlink uses it to fix the
    * head or tail.
    */
   public int bucketIndex = -1;
   /**
    * Bucket 0 takes layer 14, tiled and background actors; bucket 3 takes layer 15 and foreground
    * actors; bucket 1 takes the rest.
    */
   public static Actor[] headByBucket = new Actor[4];
   public static Actor[] tailByBucket = new Actor[4];
   /**
    * Single shared cursor for startIteration, advanceIteration, nextByType and nextByKind, so only
    * one walk can be in progress at a time.
    */
   public static int iterBucket;
   public static Actor iterCurrent;
   /**
    * pairGroups, pairFirst and pairSecond are parallel arrays; pairCount entries from index 0 are
    * in use.
    */
   public static int[] pairSecond;
   public static int pairCount;
   public static int[] pairGroups;
   public static int[] pairFirst;
   /**
    * Scratch rectangle as [left, top, right, bottom], shared by getBounds and pixelHit.
    */
   public static int[] tmpBox = new int[4];
   /**
    * Dormant actors fail hitTest and are skipped by runFrameLogic and runDrawLogic, apart from the
    * wake-up check for type 15.
    */
   public boolean dormant;
   public int score;
   public int timer;
   public short[] path;
   // [0] status (0 idle, 1 walking, 2 arrived), [1] enabled, [2]/[3] init values, [4] current direction,
   // [5] previous direction, [6]/[7] target position, [8] has path, [9]/[10] target cell,
   // [11] path length, [12] current path step
   public int[] pathState;
   /**
    * Direction code as produced by directionBetween: 0 toward smaller y, 1 larger y, 2 smaller x,
    * 3 larger x, 4 and 5 the two diagonals toward smaller y, 6 and 7 the two toward larger y.
    */
   public int facing;
   /**
    * Frame shown while a button-like actor (types 401 to 411, or 17) is hovered.
    */
   public int activeFrame;
   /**
    * Extra players advanced by updateAnim, drawn beneath the main player by drawWithSubs and
    * merged into getBounds.
    */
   public SpritePlayer[] subPlayers;
   public boolean flipped;
   public boolean preciseHit;
   /**
    * Frame restored by deactivate and by the button logic in drawAnimated when the actor is active
    * but not toggled.
    */
   public int defaultFrame;
   public int spriteSetIndex;
   /**
    * Combined by OR with the player's own draw flags when bounds or pixel hits are computed.
    */
   public int drawFlags;
   /**
    * Last cell registered in the grid; updateCell compares against these to decide whether to
    * re-register.
    */
   public int lastCellX;
   public int lastCellY;
   public int baseType;
   public int tag;

   /**
    * Appends in constant time by writing the actor's own links, so the actor must not already sit
    * in another list or that list's links would break.
    */
   public static void addToBucket(Actor actor, int bucket) {
      actor.bucketIndex = bucket;
      Actor tail;
      // An empty bucket has a null tail; the actor then becomes both head and tail.
      if((tail = tailByBucket[bucket]) == null) {
         tailByBucket[bucket] = actor;
         headByBucket[bucket] = actor;
         actor.next = null;
         actor.prev = null;
      } else {
         tail.next = actor;
         actor.prev = tail;
         actor.next = null;
         tailByBucket[bucket] = actor;
      }
   }

   /**
    * Symmetric linear lookup: a match on either side returns the other side, and a negative group
    * matches every group. With a stored pair (group 2, 5, 9), lookupPair(2, 5) gives 9,
    * lookupPair(-1, 9) gives 5 and lookupPair(3, 5) gives 0. The earliest added match wins, and 0
    * also means not found.
    */
   public static int lookupPair(int group, int value) {
      for(int i = 0; i < pairCount; ++i) {
         if(group < 0 || pairGroups[i] == group) {
            if(pairFirst[i] == value) {
               return pairSecond[i];
            }

            if(pairSecond[i] == value) {
               return pairFirst[i];
            }
         }
      }

      return 0;
   }

   /**
    * Walks from the head, so the oldest actor of that type in the bucket is returned; null when
    * none matches.
    */
   public static Actor findByType(int wantedType, int bucket) {
      Actor actor;
      for(actor = headByBucket[bucket]; actor != null && actor.type != wantedType; actor = actor.next) {
         ;
      }

      return actor;
   }

   /**
    * Same head-first scan as findByType, matched on kind.
    */
   public static Actor findByKind(int wantedKind, int bucket) {
      Actor actor;
      for(actor = headByBucket[bucket]; actor != null && actor.kind != wantedKind; actor = actor.next) {
         ;
      }

      return actor;
   }

   /**
    * Same head-first scan, matched on id; ids are not checked for uniqueness, so the oldest
    * duplicate wins.
    */
   public static Actor findById(int wantedId, int bucket) {
      Actor actor;
      for(actor = headByBucket[bucket]; actor != null && actor.id != wantedId; actor = actor.next) {
         ;
      }

      return actor;
   }

   /**
    * Search order is bucket 3, then bucket 1, then GameController.topActors from last to first,
    * then bucket 0. Within a bucket the newest actor wins. Returns null when nothing is hit.
    */
   public static Actor findAt(int px, int py) {
      Actor found;
      if((found = findHitIn(px, py, 3)) == null && (found = findHitIn(px, py, 1)) == null) {
         // Top actors are tried only after buckets 3 and 1 miss, and null slots are skipped.
         for(int i = GameController.topActorCount - 1; i >= 0; --i) {
            if(GameController.topActors[i] != null && GameController.topActors[i].hitTest(px, py)) {
               return GameController.topActors[i];
            }
         }

         found = findHitIn(px, py, 0);
      }

      return found;
   }

   /**
    * Record layout: [0] kind, [1] id, [2] and [3] position, [4] sprite set, [5] animation, [6]
    * layer (-1 means 5), [7] and [8] path init values. The type is forced to 1, and the actor
    * always goes to bucket 1 whatever its layer.
    */
   public static Actor createPlain(short[] data) {
      Actor actor = new Actor();
      actor.type = 1;
      actor.id = data[1];
      actor.kind = data[0];
      actor.x = data[2];
      actor.y = data[3];
      actor.offsetX = actor.offsetY = 0;
      actor.cellW = 1;
      actor.cellH = 1;
      actor.spriteSetId = data[4];
      actor.animId = data[5];
      actor.defaultFrame = -1;
      actor.frame = -1;
      if(data[6] == -1) {
         actor.layer = 5;
      } else {
         actor.layer = data[6];
      }

      actor.initPath(data[7], data[8]);
      // With primary set, animation 8 or 1 faces direction 6; anything else faces 5.
      actor.facing = actor.pickFacing(actor.animId, true);
      actor.player = new SpritePlayer();
      actor.player.setSprite(GameController.sprites[actor.spriteSetId]);
      actor.player.playAnimFrom(actor.animId, -1);
      actor.subPlayers = new SpritePlayer[1];
      // The sub-player uses sprite set 176 with animation 0, drawn beneath the main player by
      // drawWithSubs.
      actor.subPlayers[0] = new SpritePlayer(GameController.sprites[176], 0, 0);
      actor.subPlayers[0].playAnimFrom(0, -1);
      actor.state = 0;
      addToBucket(actor, 1);
      // Active flags with value 16, so hitTest can succeed for this actor.
      actor.initFlags(true, -1, -1, 16);
      return actor;
   }

   /**
    * Record layout: [6] type, [7] spawn chance for types 99 and 100, [8] layer, [9] path enabled,
    * [10] and [11] path init values, [12] dormant, [13] flipped. Returns null for type 201 or when
    * the chance roll fails, and then no counter changes.
    */
   public static Actor createCounted(short[] data) {
      Actor actor = new Actor();
      actor.type = data[6];
      if(actor.type == 201) {
         return null;
      } else {
         short chance = data[7];
         // Types other than 99 and 100 always spawn; those two spawn only when the roll is at most
         // the chance, so a chance of 30 lets rolls 0 to 30 through.
         if(actor.type != 99 && actor.type != 100 || GLLib.random(0, 100) <= chance) {
            boolean primary;
            // Type 99 or category 0 counts as primary; type 100 or category 1 adds to the
            // secondary count; any other type is counted by neither.
            if(actor.type != 99 && GameController.getTypeCategory(actor.type) != 0) {
               if(actor.type != 100 && GameController.getTypeCategory(actor.type) != 1) {
                  if(actor.type == 201) {
                     ++GameController.secondarySpawnCount;
                  }
               } else {
                  ++GameController.secondarySpawnCount;
               }
               primary = false;
            } else {
               ++GameController.primarySpawnCount;
               primary = true;
            }

            actor.id = data[1];
            actor.kind = data[0];
            actor.x = data[2];
            actor.y = data[3];
            actor.offsetX = actor.offsetY = 0;
            actor.cellW = 1;
            actor.cellH = 1;
            actor.spriteSetId = data[4];
            actor.animId = data[5];
            actor.defaultFrame = -1;
            actor.frame = -1;
            actor.timer = 0;
            if(data[8] == -1) {
               actor.layer = 5;
            } else {
               actor.layer = data[8];
            }

            actor.facing = actor.pickFacing(actor.animId, primary);
            // Nine parameters with rows set to -1; mode (params[1]) stays 0 until setMode is
            // called.
            actor.params = new int[9];
            actor.setRows(-1);
            actor.slots = new int[17];
            actor.clearSlots();
            // initPath must run before setEnabled, which writes into pathState and does nothing
            // while it is null.
            actor.initPath(data[10], data[11]);
            actor.setEnabled(data[9] == 1);
            actor.flipped = data[13] == 1;
            actor.initFlags(true, -1, -1, 16);
            actor.dormant = data[12] == 1;
            actor.preciseHit = false;
            actor.player = new SpritePlayer();
            actor.player.setSprite(GameController.sprites[actor.spriteSetId]);
            actor.player.playAnimFrom(actor.animId, -1);
            actor.state = 0;
            addToBucket(actor, 1);
            return actor;
         } else {
            return null;
         }
      }
   }

   /**
    * Record layout: [6] frame, [7] type, [8] and [9] cell size, [10] and [11] offset, [12] layer,
    * [13] solid, [14] active, [15] pixel-precise hit, [16] extra value, [17] toggled frame, [18]
    * flag value, [19] dormant, [20] hovered frame.
    */
   public static Actor createEmitter(short[] data) {
      Actor actor = new Actor();
      actor.id = data[1];
      actor.kind = data[0];
      actor.type = data[7];
      actor.x = data[2];
      actor.y = data[3];
      actor.spriteSetId = data[4];
      actor.animId = data[5];
      actor.frame = data[6];
      actor.defaultFrame = actor.frame;
      actor.activeFrame = data[20];
      actor.offsetX = data[10];
      actor.offsetY = data[11];
      actor.cellW = data[8];
      actor.cellH = data[9];
      if(data[12] == -1) {
         actor.layer = 5;
      } else {
         actor.layer = data[12];
      }

      // A negative animation leaves player null, so the static frame is what gets drawn and
      // hit-tested.
      if(actor.animId >= 0) {
         actor.player = new SpritePlayer();
         actor.player.setSprite(GameController.sprites[actor.spriteSetId]);
         actor.player.playAnimFrom(actor.animId, -1);
      }

      actor.solid = data[13] == 1;
      actor.preciseHit = data[15] == 1;
      actor.initFlags(data[14] == 1, data[16], data[17], data[18]);
      actor.dormant = data[19] == 1;
      actor.facing = 3;
      // Layer 14 goes to bucket 0 and layer 15 to bucket 3, so those layers are searched first or
      // last by findAt.
      if(actor.layer == 14) {
         addToBucket(actor, 0);
      } else if(actor.layer == 15) {
         addToBucket(actor, 3);
      } else {
         addToBucket(actor, 1);
      }

      // Types 401 to 411 are registered and also listed per area; beyond 12 in one area they are
      // registered but not listed.
      if(actor.type >= 401 && actor.type <= 411) {
         GameController.registerActor(actor);
         if(GameController.linkedCounts[GameController.currentArea] < 12) {
            GameController.linkedActors[GameController.currentArea][GameController.linkedCounts[GameController.currentArea]] = actor;
            // The post-increment sits in the second store, so actor and id land at the same index
            // before the count moves on.
            GameController.linkedIds[GameController.currentArea][GameController.linkedCounts[GameController.currentArea]++] = actor.id;
         }
      }

      return actor;
   }

   /**
    * The successor is read before tick runs, so an actor may unlink itself during its own tick
    * without ending the walk.
    */
   public static void tickBucket(int bucket) {
      Actor following;
      for(Actor actor = headByBucket[bucket]; actor != null; actor = following) {
         following = actor.next;
         actor.tick();
      }

   }

   /**
    * Each unlink advances the head, so the loop stops when the bucket is empty; the actors
    * themselves are only detached, not otherwise reset.
    */
   public static void clearBucket(int bucket) {
      while(headByBucket[bucket] != null) {
         headByBucket[bucket].unlink();
      }

   }

   /**
    * Buckets are tried in order 0 to 3 and the first bucket with a match wins, oldest first within
    * it.
    */
   public static Actor findFirstByType(int wantedType) {
      Actor actor = null;

      for(int bucket = 0; bucket < 4; ++bucket) {
         actor = findByType(wantedType, bucket);
         if(actor != null) {
            break;
         }
      }

      return actor;
   }

   public static Actor findFirstByKind(int wantedKind) {
      Actor actor = null;

      for(int bucket = 0; bucket < 4; ++bucket) {
         actor = findByKind(wantedKind, bucket);
         if(actor != null) {
            break;
         }
      }

      return actor;
   }

   public static Actor findFirstById(int wantedId) {
      Actor actor = null;

      for(int bucket = 0; bucket < 4; ++bucket) {
         actor = findById(wantedId, bucket);
         if(actor != null) {
            break;
         }
      }

      return actor;
   }

   /**
    * Call startIteration first. Returns the next actor at or after the cursor whose type matches
    * (-1 matches any) and moves the cursor past it, so repeated calls yield every match across all
    * buckets; returns null once the cursor runs off the last bucket.
    */
   public static Actor nextByType(int wantedType) {
      if(iterBucket >= 0 && iterCurrent != null) {
         while(iterCurrent != null) {
            Actor current = iterCurrent;
            if(wantedType == -1 || iterCurrent.type == wantedType) {
               advanceIteration();
               return current;
            }

            advanceIteration();
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Same walk as nextByType, matched on kind; both share the cursor, so mixing them interleaves
    * one walk.
    */
   public static Actor nextByKind(int wantedKind) {
      if(iterBucket >= 0 && iterCurrent != null) {
         while(iterCurrent != null) {
            Actor current = iterCurrent;
            if(wantedKind == -1 || iterCurrent.kind == wantedKind) {
               advanceIteration();
               return current;
            }

            advanceIteration();
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Uses the createEmitter layout except [14] is the precise-hit flag and [15] dormant. Only type
    * 16 gets flags (active, value 23); other decor has no flags, so isActive is false and hitTest
    * never reports it.
    */
   public static Actor createDecor(short[] data) {
      Actor actor = new Actor();
      actor.id = data[1];
      actor.kind = data[0];
      actor.type = data[7];
      actor.x = data[2];
      actor.y = data[3];
      actor.spriteSetId = data[4];
      actor.animId = data[5];
      actor.frame = data[6];
      actor.defaultFrame = actor.frame;
      actor.offsetX = data[10];
      actor.offsetY = data[11];
      actor.cellW = data[8];
      actor.cellH = data[9];
      if(data[12] == -1) {
         actor.layer = 5;
      } else {
         actor.layer = data[12];
      }

      if(data[7] == 16) {
         actor.initFlags(true, -1, -1, 23);
      }

      if(actor.animId >= 0) {
         actor.player = new SpritePlayer();
         actor.player.setSprite(GameController.sprites[actor.spriteSetId]);
         actor.player.playAnimFrom(actor.animId, -1);
      }

      actor.solid = data[13] == 1;
      actor.preciseHit = data[14] == 1;
      actor.dormant = data[15] == 1;
      actor.facing = 3;
      if(actor.layer == 14) {
         addToBucket(actor, 0);
      } else if(actor.layer == 15) {
         addToBucket(actor, 3);
      } else {
         addToBucket(actor, 1);
      }

      return actor;
   }

   /**
    * Replaces all three arrays with empty ones of the given size; addPair copies the old contents
    * over when growing.
    */
   public static void allocPairs(int size) {
      pairGroups = new int[size];
      pairFirst = new int[size];
      pairSecond = new int[size];
   }

   /**
    * Record layout: [5] frame, [6] rows, [7] columns, [8] layer (-1 means 14), [9] and [10] step
    * per row, [11] and [12] step per column, [14] dormant. Type -1, no animation and zero cell
    * size, so isSized is false; with no flags it never passes hitTest.
    */
   public static Actor createTiled(short[] data) {
      Actor actor = new Actor();
      actor.id = data[1];
      actor.kind = data[0];
      actor.type = -1;
      actor.x = data[2];
      actor.y = data[3];
      actor.spriteSetId = data[4];
      actor.animId = -1;
      actor.frame = data[5];
      actor.defaultFrame = actor.frame;
      actor.cellW = 0;
      actor.cellH = 0;
      if(data[8] == -1) {
         actor.layer = 14;
      } else {
         actor.layer = data[8];
      }

      actor.dormant = data[14] == 1;
      actor.facing = 3;
      actor.params = new int[6];
      actor.params[0] = data[6];
      actor.params[1] = data[7];
      actor.params[2] = data[9];
      actor.params[3] = data[10];
      actor.params[4] = data[11];
      actor.params[5] = data[12];
      // Unlike the other factories, any layer but 15 lands in bucket 0.
      if(actor.layer == 15) {
         addToBucket(actor, 3);
      } else {
         addToBucket(actor, 0);
      }

      return actor;
   }

   /**
    * Minimal record: [5] frame, [6] type, [7] dormant. Layer, flags and params stay unset, and the
    * actor always joins bucket 0.
    */
   public static Actor createBackground(short[] data) {
      Actor actor = new Actor();
      actor.id = data[1];
      actor.kind = data[0];
      actor.type = data[6];
      actor.x = data[2];
      actor.y = data[3];
      actor.spriteSetId = data[4];
      actor.animId = -1;
      actor.frame = data[5];
      actor.dormant = data[7] == 1;
      addToBucket(actor, 0);
      return actor;
   }

   /**
    * Same record as createBackground, but always placed in bucket 3.
    */
   public static Actor createForeground(short[] data) {
      Actor actor = new Actor();
      actor.id = data[1];
      actor.kind = data[0];
      actor.type = data[6];
      actor.x = data[2];
      actor.y = data[3];
      actor.spriteSetId = data[4];
      actor.animId = -1;
      actor.frame = data[5];
      actor.dormant = data[7] == 1;
      addToBucket(actor, 3);
      return actor;
   }

   /**
    * Uses the createEmitter layout for [0] to [19], then copies [20] to [27] into params. No
    * SpritePlayer is built here, so drawing and bounds use the static frame; every actor made here
    * is registered with GameController.
    */
   public static Actor createFull(short[] data) {
      Actor actor;
      (actor = new Actor()).id = data[1];
      actor.kind = data[0];
      actor.type = data[7];
      actor.x = data[2];
      actor.y = data[3];
      actor.spriteSetId = data[4];
      actor.animId = data[5];
      actor.frame = data[6];
      actor.defaultFrame = actor.frame;
      actor.offsetX = data[10];
      actor.offsetY = data[11];
      actor.cellW = data[8];
      actor.cellH = data[9];
      if(data[12] == -1) {
         actor.layer = 5;
      } else {
         actor.layer = data[12];
      }

      actor.solid = data[13] == 1;
      actor.preciseHit = data[15] == 1;
      actor.initFlags(data[14] == 1, data[16], data[17], data[18]);
      actor.dormant = data[19] == 1;
      actor.params = new int[8];
      actor.params[0] = data[20];
      actor.params[1] = data[21];
      actor.params[2] = data[22];
      actor.params[3] = data[23];
      actor.params[4] = data[24];
      actor.params[5] = data[25];
      actor.params[6] = data[26];
      actor.params[7] = data[27];
      actor.facing = 3;
      if(actor.layer == 14) {
         addToBucket(actor, 0);
      } else if(actor.layer == 15) {
         addToBucket(actor, 3);
      } else {
         addToBucket(actor, 1);
      }

      GameController.registerActor(actor);
      return actor;
   }

   /**
    * Ticks bucket 0 first and bucket 3 last.
    */
   public static void tickAll() {
      for(int bucket = 0; bucket < 4; ++bucket) {
         tickBucket(bucket);
      }

   }

   public static void clearAll() {
      for(int bucket = 0; bucket < 4; ++bucket) {
         clearBucket(bucket);
      }

   }

   /**
    * Positions the cursor on the head of the first non-empty bucket; with every bucket empty,
    * iterBucket stays -1 and isIterationDone reports true.
    */
   public static void startIteration() {
      iterBucket = -1;
      iterCurrent = null;

      for(int bucket = 0; bucket < headByBucket.length; ++bucket) {
         if(headByBucket[bucket] != null) {
            iterBucket = bucket;
            iterCurrent = headByBucket[bucket];
            break;
         }
      }

   }

   public static boolean isIterationDone() {
      return iterBucket < 0 || iterBucket >= headByBucket.length || iterCurrent == null;
   }

   /**
    * iterCurrent must be non-null. At the end of a list the cursor jumps to the head of the next
    * non-empty bucket; past the last one it stays null.
    */
   public static void advanceIteration() {
      iterCurrent = iterCurrent.next;
      if(iterCurrent == null) {
         ++iterBucket;

         for(int bucket = iterBucket; bucket < headByBucket.length; ++bucket) {
            if(headByBucket[bucket] != null) {
               iterBucket = bucket;
               iterCurrent = headByBucket[bucket];
               break;
            }
         }
      }

   }

   /**
    * Record layout: [5] animation, [6] frame, [7] type, [8] layer, [9] dormant, [10] score. No
    * flags are set, so hitTest never reports this actor.
    */
   public static Actor createBasicAnim(short[] data) {
      Actor actor;
      (actor = new Actor()).id = data[1];
      actor.kind = data[0];
      actor.type = data[7];
      actor.x = data[2];
      actor.y = data[3];
      actor.spriteSetId = data[4];
      actor.animId = data[5];
      actor.frame = data[6];
      actor.defaultFrame = actor.frame;
      actor.score = data[10];
      if(data[8] == -1) {
         actor.layer = 5;
      } else {
         actor.layer = data[8];
      }

      if(actor.animId >= 0) {
         actor.player = new SpritePlayer();
         actor.player.setSprite(GameController.sprites[actor.spriteSetId]);
         actor.player.playAnimFrom(actor.animId, -1);
      }

      actor.dormant = data[9] == 1;
      if(actor.layer == 14) {
         addToBucket(actor, 0);
      } else if(actor.layer == 15) {
         addToBucket(actor, 3);
      } else {
         addToBucket(actor, 1);
      }

      return actor;
   }

   /**
    * Record layout: [4] group, [5] first value, [6] second value. Storage starts at 10 entries and
    * grows by 10 when full: adding an 11th pair makes the arrays 20 long, copies the 10 old
    * entries and stores the new one at index 10.
    */
   public static void addPair(short[] data) {
      if(pairGroups == null) {
         pairCount = 0;
         allocPairs(10);
      }

      if(pairCount >= pairGroups.length) {
         int[] oldGroups = pairGroups;
         int[] oldFirst = pairFirst;
         int[] oldSecond = pairSecond;
         pairCount = pairGroups.length;
         allocPairs(pairGroups.length + 10);
         System.arraycopy(oldGroups, 0, pairGroups, 0, pairCount);
         System.arraycopy(oldFirst, 0, pairFirst, 0, pairCount);
         System.arraycopy(oldSecond, 0, pairSecond, 0, pairCount);
      }

      pairGroups[pairCount] = data[4];
      pairFirst[pairCount] = data[5];
      pairSecond[pairCount] = data[6];
      ++pairCount;
   }

   // Searches from the most recently added actor backwards.
   public static Actor findHitIn(int px, int py, int bucket) {
      Actor actor;
      // Returns null when no actor in the bucket is hit.
      for(actor = tailByBucket[bucket]; actor != null && !actor.hitTest(px, py); actor = actor.prev) {
         ;
      }

      return actor;
   }

   /**
    * Replaces any previous flags; the toggled state starts cleared and the palette override at -1.
    */
   public void initFlags(boolean active, int extraValue, int toggledFrame, int value) {
      this.flags = new int[6];
      this.flags[0] = active ? 1 : 0;
      this.flags[1] = 0;
      this.flags[2] = value;
      this.flags[4] = extraValue;
      this.flags[3] = toggledFrame;
      this.flags[5] = -1;
   }

   /**
    * Direction code from this cell to the target cell, using the mapping of directionBetween. From
    * cell (2, 2) to (3, 1) x grows and y shrinks, giving 5; the same cell gives -1.
    */
   public int directionTo(int targetCellX, int targetCellY) {
      return this.cellX < targetCellX?(this.cellY < targetCellY?7:(this.cellY == targetCellY?3:5)):(this.cellX > targetCellX?(this.cellY < targetCellY?6:(this.cellY == targetCellY?2:4)):(this.cellY < targetCellY?1:(this.cellY > targetCellY?0:-1)));
   }

   public void setCell(int newCellX, int newCellY) {
      this.cellX = newCellX;
      this.cellY = newCellY;
   }

   public boolean hitTest(int px, int py) {
      boolean hit = false;
      // Inactive, flagless or dormant actors never hit.
      if(this.isActive() && !this.dormant) {
         if(this.preciseHit) {
            int hitFrame = this.frame;
            int spriteFlags;
            // While an animation plays, the current animation frame and its draw flags replace the
            // static frame.
            if(this.player != null && this.player.animIndex >= 0) {
               hitFrame = this.player.getFrameId();
               spriteFlags = this.player.drawFlags;
            } else {
               spriteFlags = 0;
            }

            if(hitFrame >= 0) {
               hit = this.pixelHit(px, py, hitFrame, this.drawFlags | spriteFlags);
            }
         } else {
            int[] bounds = this.getBounds();
            // Type 12 uses an enlarged rectangle, passing 50 and 50 to inflateRect, before the
            // containment test.
            if(this.type == 12 && bounds != null) {
               GameController.inflateRect(bounds, 50, 50);
            }

            if(bounds != null && GameController.rectContains(px, py, bounds)) {
               hit = true;
            }
         }
      }

      return hit;
   }

   public void drawShadowAt(int px, int py) {
      // Shadow is frame 1 of sprite set 59, drawn at screen coordinates.
      GameController.sprites[59].drawLayer(GLLib.graphics, 1, px, py, 0);
   }

   /**
    * Status starts idle and the path enabled, with both direction slots at -1 so the first step
    * always counts as a direction change.
    */
   public void initPath(int initA, int initB) {
      this.pathState = new int[13];
      this.pathState[0] = 0;
      this.pathState[1] = 1;
      this.pathState[4] = -1;
      this.pathState[5] = this.pathState[4];
      this.pathState[2] = initA;
      this.pathState[3] = initB;
   }

   /**
    * Scrolls the camera only when following is on, the actor moved since prevX and prevY, and it
    * is within 300 px of either side, 250 px of the top or 150 px of the bottom of the screen. dx
    * and dy bring it back to those margins, clamped to the map's camera range. With screen width
    * 800, cameraX 0 and x 600, dx is 600 + 300 - 800 = 100, leaving the actor 300 px from the
    * right edge.
    */
   public void followCamera(int prevX, int prevY) {
      int dy = 0;
      if(GameController.cameraFollow && (prevX != this.x || prevY != this.y) && (this.x <= GameController.cameraX + 300 || this.x >= GameController.cameraX + GLLib.getScreenWidth() - 300 || this.y <= GameController.cameraY + 250 || this.y >= GameController.cameraY + GLLib.getScreenHeight() - 150)) {
         int rightLimit = GameController.maxCameraXAt(GameController.cameraY);
         int leftLimit = GameController.minCameraXAt(GameController.cameraY);
         int bottomLimit = GameController.cameraYLimitAt(GameController.cameraX);
         int topLimit = GameController.cameraYLimitAt(GameController.cameraX);
         int dx;
         int overX;
         if(this.x > GameController.cameraX + GLLib.getScreenWidth() - 300) {
            dx = this.x + 300 - GLLib.getScreenWidth() - GameController.cameraX;
            if(GameController.cameraX + dx > GameController.getMaxCameraX()) {
               dx = GameController.getMaxCameraX() - GameController.cameraX;
            }

            // overX is how far the new camera x passes the row-dependent limit at the current
            // cameraY, floored at 0 on the right and capped at 0 on the left.
            overX = GameController.cameraX + dx - rightLimit;
            if(overX < 0) {
               overX = 0;
            }
         } else if(this.x < GameController.cameraX + 300) {
            dx = this.x - 300 - GameController.cameraX;
            if(GameController.cameraX + dx < GameController.getMinCameraX()) {
               dx = GameController.getMinCameraX() - GameController.cameraX;
            }

            overX = GameController.cameraX + dx - leftLimit;
            if(overX > 0) {
               overX = 0;
            }
         } else {
            overX = 0;
            dx = 0;
         }

         int overY;
         if(this.y > GameController.cameraY + GLLib.getScreenHeight() - 150) {
            dy = this.y + 150 - GLLib.getScreenHeight() - GameController.cameraY;
            if(GameController.cameraY + dy > GameController.getMaxCameraY()) {
               dy = GameController.getMaxCameraY() - GameController.cameraY;
            }

            overY = GameController.cameraY + dy - bottomLimit;
            if(overY < 0) {
               overY = 0;
            }
         } else if(this.y < GameController.cameraY + 250) {
            dy = this.y - 250 - GameController.cameraY;
            if(GameController.cameraY + dy < GameController.getMinCameraY()) {
               dy = GameController.getMinCameraY() - GameController.cameraY;
            }

            overY = GameController.cameraY + dy - topLimit;
            if(overY > 0) {
               overY = 0;
            }
         } else {
            overY = 0;
         }

         // With no horizontal scroll but a downward scroll past the row limit, the camera is
         // pushed sideways: mapInfo[14] picks which edge to follow, then either keeps the actor
         // 300 px from that edge or moves to the edge itself, and dy is recomputed from the limit
         // at the new x.
         if(dx == 0) {
            if(dy > 0 && overY > 0) {
               if(GameController.cameraX <= GameController.mapInfo[14]) {
                  int edgeX = GameController.minCameraXAt(GameController.cameraY + dy);
                  if(this.x < edgeX + 300) {
                     int targetX = this.x - 300;
                     dy = GameController.cameraYLimitAt(targetX) - GameController.cameraY;
                     dx = targetX - GameController.cameraX;
                  } else {
                     dx = edgeX - GameController.cameraX;
                  }
               } else {
                  int edgeX = GameController.maxCameraXAt(GameController.cameraY + dy);
                  if(this.x > GLLib.getScreenWidth() + edgeX - 300) {
                     int targetX = this.x + 300 - GLLib.getScreenWidth();
                     dy = GameController.cameraYLimitAt(targetX) - GameController.cameraY;
                     dx = targetX - GameController.cameraX;
                  } else {
                     dx = edgeX - GameController.cameraX;
                  }
               }
            }
         } else if(dx <= 0 && dy > 0 && GameController.cameraYLimitAt(GameController.cameraX + dx - overX) < GameController.cameraY) {
            ;
         }

         // Targets are absolute camera positions; 500 is passed through unchanged as the first
         // argument.
         GameController.scrollCameraTo(500, dx + GameController.cameraX, dy + GameController.cameraY);
      }

   }

   /**
    * Leaves the cell and grid registration untouched; call updateCell after setting cellX and
    * cellY if they change.
    */
   public void setPosition(int newX, int newY) {
      this.x = newX;
      this.y = newY;
   }

   /**
    * When the current cell is inside the grid, stores the target cell and asks the shared finder
    * for a route. The same cell, a null path or one of length 1 or less marks the path arrived at
    * once. Outside the grid the actor snaps to its cell centre and is also marked arrived.
    */
   public void pathTo(int targetCellX, int targetCellY) {
      if(this.cellX >= 0 && this.cellX < GameController.gridWidth && this.cellY >= 0 && this.cellY < GameController.gridHeight) {
         this.pathState[9] = targetCellX;
         this.pathState[10] = targetCellY;
         if(GameController.pathFinder == null) {
            GameController.createPathFinder();
         }

         if(targetCellX == this.cellX && targetCellY == this.cellY) {
            this.setPathStatus(2);
         } else {
            // The pass mask depends on this actor's kind, and the start direction is the one
            // toward the target cell.
            GameController.pathFinder.passMask = GameController.getPassMask(this.kind);
            GameController.pathFinder.findPath(this.cellX, this.cellY, this.directionTo(targetCellX, targetCellY), targetCellX, targetCellY);
            short[] foundPath = GameController.pathFinder.path;
            this.pathState[11] = GameController.pathFinder.getPathLength();
            if(foundPath != null && this.pathState[11] > 1) {
               // The finder's array belongs to the shared finder, so the steps are copied into the
               // actor's own array.
               this.path = new short[this.pathState[11]];

               for(int i = 0; i < this.pathState[11]; ++i) {
                  this.path[i] = foundPath[i];
               }

               // Steps are walked from index length-2 down to 0; the entry at length-1 is never
               // visited.
               this.pathState[12] = this.pathState[11] - 2;
               this.pathState[4] = -1;
               this.pathState[5] = -1;
               this.pathState[8] = 1;
               this.setPathStatus(1);
               this.pathState[6] = GameController.cellCenterX(targetCellX, targetCellY);
               this.pathState[7] = GameController.cellCenterY(targetCellX, targetCellY);
            } else {
               this.setPathStatus(2);
            }
         }
      } else {
         this.x = GameController.cellCenterX(this.cellX, this.cellY);
         this.y = GameController.cellCenterY(this.cellX, this.cellY);
         this.updateCell();
         this.setPathStatus(2);
      }
   }

   public int directionToward(int targetX, int targetY) {
      return this.directionBetween(this.x, this.y, targetX, targetY);
   }

   /**
    * Restarts the current animation from the start; loops is passed through unchanged.
    */
   public void setAnimFrame(int loops) {
      if(this.player != null) {
         this.player.playAnimFrom(this.animId, loops);
      }

   }

   /**
    * These setters write fixed params indexes and need the 9-entry array from createCounted;
    * createTiled and createFull allocate fewer entries.
    */
   public void setVariant(int value) {
      this.params[6] = value;
   }

   public void setRows(int value) {
      this.params[0] = value;
   }

   public void setColDy(int value) {
      this.params[5] = value;
   }

   public void setMode(int value) {
      this.params[1] = value;
   }

   public void setRowDx(int value) {
      this.params[2] = value;
   }

   public void setRowDy(int value) {
      this.params[3] = value;
   }

   public void setRank(int value) {
      this.rank = value;
   }

   public void setColDx(int value) {
      this.params[4] = value;
   }

   public void setExtraA(int value) {
      this.params[7] = value;
   }

   public void setExtraB(int value) {
      this.params[8] = value;
   }

   public void setPathStatus(int status) {
      this.pathState[0] = status;
   }

   /**
    * Returns the walk animation code: 1 for side-facing directions and 0 for the rest, for siege
    * actors or mode 0 or 1, else -1. Game mode 15, stage 2 treats 0, 3, 4 and 5 as non-side;
    * elsewhere 0, 3, 5 and 7. In normal play, mode 1 with direction 2 is side-facing and gives 1.
    */
   public int chooseMoveCode(int direction) {
      boolean side;
      if(GameController.gameMode == 15 && GameController.currentStage == 2) {
         switch(direction) {
         case 0:
         case 3:
         case 4:
         case 5:
            side = false;
            break;
         default:
            side = true;
         }
      } else {
         switch(direction) {
         case 0:
         case 3:
         case 5:
         case 7:
            side = false;
            break;
         default:
            side = true;
         }
      }

      if(side) {
         if(this.isSiege() || this.getMode() == 0 || this.getMode() == 1) {
            return 1;
         }
      } else {
         if(this.isSiege() || this.getMode() == 0) {
            return 0;
         }

         if(this.getMode() == 1) {
            return 0;
         }
      }

      return -1;
   }

   /**
    * Idle animation code with the same side split as chooseMoveCode: side gives 8 for siege or
    * mode 0 and 3 for mode 1; non-side gives 9 or 2; any other mode gives -1. It never returns 0.
    */
   public int chooseIdleCode(int direction) {
      boolean side = false;
      if(GameController.gameMode == 15 && GameController.currentStage == 2) {
         switch(direction) {
         case 0:
         case 3:
         case 4:
         case 5:
            break;
         default:
            side = true;
         }
      } else {
         switch(direction) {
         case 0:
         case 3:
         case 5:
         case 7:
            break;
         default:
            side = true;
         }
      }

      if(side) {
         if(this.isSiege() || this.getMode() == 0) {
            return 8;
         }

         if(this.getMode() == 1) {
            return 3;
         }
      } else {
         if(this.isSiege() || this.getMode() == 0) {
            return 9;
         }

         if(this.getMode() == 1) {
            return 2;
         }
      }

      return -1;
   }

   /**
    * Random one-shot code with a fixed direction split that ignores game mode: siege or mode 0
    * picks 15 or 17 (or 14 or 16 for the other directions) with even odds; mode 1 gives 2 or 3;
    * direction -1 or other modes give -1.
    */
   public int chooseRandomCode(int direction) {
      switch(direction) {
      case 0:
      case 3:
      case 5:
      case 7:
         if(this.isSiege() || this.getMode() == 0) {
            if(GLLib.random(0, 100) < 50) {
               return 15;
            }

            return 17;
         }

         if(this.getMode() == 1) {
            return 2;
         }
         break;
      case 1:
      case 2:
      case 4:
      case 6:
         if(this.isSiege() || this.getMode() == 0) {
            if(GLLib.random(0, 100) < 50) {
               return 14;
            }

            return 16;
         }

         if(this.getMode() == 1) {
            return 3;
         }
      }

      return -1;
   }

   /**
    * Inclusive overlap test of a [left, top, right, bottom] box against the view. With tile layers
    * the view starts at layer 0's scroll offsets; without them it is the screen at (0, 0). A null
    * box is never visible.
    */
   public boolean intersectsView(int[] bounds) {
      boolean visible = false;
      if(bounds != null) {
         int left;
         int top;
         int right;
         int bottom;
         if(GameController.tileLayerCount > 0) {
            left = SpritePlayer.layerInfo[0][13];
            top = SpritePlayer.getTileOffsetY(0);
            right = GLLib.getScreenWidth() + SpritePlayer.layerInfo[0][13];
            bottom = SpritePlayer.getTileOffsetY(0) + GLLib.getScreenHeight();
         } else {
            right = GLLib.getScreenWidth();
            bottom = GLLib.getScreenHeight();
            top = 0;
            left = 0;
         }

         if(bounds[0] <= right && bounds[1] <= bottom && bounds[2] >= left && bounds[3] >= top) {
            visible = true;
         }
      }

      return visible;
   }

   public void applyIdle(int direction) {
      int code = this.chooseIdleCode(direction);
      // Since chooseIdleCode never returns 0, testing above zero skips only the -1 result.
      if(code > 0) {
         this.player.playAnimFrom(code, -1);
      }

   }

   public void applyMove(int direction) {
      int code = this.chooseMoveCode(direction);
      // 0 is a valid walk code, so only -1 is skipped.
      if(code >= 0) {
         this.player.playAnimFrom(code, -1);
      }

   }

   /**
    * While steps remain and the target cell is not reached, moves toward the current step's cell
    * position; otherwise clears the path, plays idle and marks it arrived. path must be non-null
    * whenever steps remain.
    */
   public void walkPath(int dt) {
      if(this.pathState[12] >= 0 && (this.cellX != this.pathState[9] || this.cellY != this.pathState[10])) {
         // Long frames are split into smaller steps.
         while(dt > 120) {
            // dt = 300 runs three 80 ms steps (220, 140 and 60 left) and then a final 60 ms step
            // below; any arrival or stop returns early.
            this.walkPath(80);
            dt -= 80;
            if(this.pathState[12] < 0) {
               return;
            }

            if(this.cellX == this.pathState[9] && this.cellY == this.pathState[10]) {
               return;
            }

            if(this.path == null || this.pathState[8] == 0) {
               return;
            }

            if(this.pathState[0] == 2) {
               return;
            }
         }

         // Entries pack a cell as y * gridWidth + x; with gridWidth 20, entry 47 is cell (7, 2).
         int stepCellX = this.path[this.pathState[12]] % GameController.gridWidth;
         int stepCellY = this.path[this.pathState[12]] / GameController.gridWidth;
         int targetX = GameController.cellPosX(stepCellX, stepCellY);
         int targetY = GameController.cellPosY(stepCellX, stepCellY);
         int newX = this.x;
         int newY = this.y;
         int moveDir = this.directionToward(targetX, targetY);
         int cellDir = this.directionTo(stepCellX, stepCellY);
         // Facing follows the cell direction, while slot 5 keeps the previous one so the walk
         // animation changes only once per turn.
         if(cellDir != -1 && cellDir != this.pathState[4]) {
            this.pathState[5] = this.pathState[4];
            this.pathState[4] = cellDir;
            this.facing = cellDir;
         }

         // Speeds in px per second: 110 straight horizontally, 60 straight vertically, 80 and 40
         // on diagonals, each clamped so it stops on the target. An 80 ms step moves 110 * 80 /
         // 1000 = 8 px; integer division makes steps under 10 ms move 0 px horizontally.
         switch(moveDir) {
         case 2:
            newX -= dt * 110 / 1000;
            if(newX < targetX) {
               newX = targetX;
            }
            break;
         case 3:
            newX += dt * 110 / 1000;
            if(newX > targetX) {
               newX = targetX;
            }
            break;
         case 4:
         case 6:
            newX -= dt * 80 / 1000;
            if(newX < targetX) {
               newX = targetX;
            }
            break;
         case 5:
         case 7:
            newX += dt * 80 / 1000;
            if(newX > targetX) {
               newX = targetX;
            }
         }

         switch(moveDir) {
         case 0:
            newY -= dt * 60 / 1000;
            if(newY < targetY) {
               newY = targetY;
            }
            break;
         case 1:
            newY += dt * 60 / 1000;
            if(newY > targetY) {
               newY = targetY;
            }
            break;
         case 4:
         case 5:
            newY -= dt * 40 / 1000;
            if(newY < targetY) {
               newY = targetY;
            }
            break;
         case 6:
         case 7:
            newY += dt * 40 / 1000;
            if(newY > targetY) {
               newY = targetY;
            }
         }

         this.x = newX;
         this.y = newY;
         int newCellX = GameController.worldToCellX(newX, newY);
         int newCellY = GameController.worldToCellY(newX, newY);
         if(newCellX != this.cellX || newCellY != this.cellY) {
            this.cellX = newCellX;
            this.cellY = newCellY;
            this.updateCell();
         }

         // Landing exactly on the step's position moves on to the next (lower) index.
         if(targetX == newX && targetY == newY) {
            --this.pathState[12];
         }

         if(this.pathState[4] != -1 && this.pathState[4] != this.pathState[5]) {
            this.applyMove(this.pathState[4]);
            this.pathState[5] = this.pathState[4];
         }

      } else {
         // Reached when steps run out or the target cell is entered: path and direction state are
         // cleared before marking it arrived.
         this.path = null;
         this.pathState[8] = 0;
         this.applyIdle(this.facing);
         this.pathState[4] = -1;
         this.pathState[5] = this.pathState[4];
         this.setPathStatus(2);
      }
   }

   /**
    * Same test as intersectsView, except that with tile layers present renderable kinds defer to
    * GameController.isRectOnScreen.
    */
   public boolean isVisible(int[] bounds) {
      boolean visible = false;
      if(bounds != null) {
         int left;
         int top;
         int right;
         int bottom;
         if(GameController.tileLayerCount > 0) {
            if(this.isRenderable()) {
               return GameController.isRectOnScreen(bounds);
            }

            left = SpritePlayer.layerInfo[0][13];
            top = SpritePlayer.getTileOffsetY(0);
            right = GLLib.getScreenWidth() + SpritePlayer.layerInfo[0][13];
            bottom = SpritePlayer.getTileOffsetY(0) + GLLib.getScreenHeight();
         } else {
            right = GLLib.getScreenWidth();
            bottom = GLLib.getScreenHeight();
            top = 0;
            left = 0;
         }

         if(bounds[0] <= right && bounds[1] <= bottom && bounds[2] >= left && bounds[3] >= top) {
            visible = true;
         }
      }

      return visible;
   }

   public void getShadowBounds(int[] bounds) {
      // Shadow box uses the world position, unlike drawShadowAt, which takes screen coordinates.
      GameController.sprites[59].computeTransformedBounds(bounds, 1, this.x, this.y, 0, false, false);
   }

   /**
    * Animation advances before behaviour runs, so isFinished checks see this frame's progress;
    * screen position is refreshed last for drawing.
    */
   public void tick() {
      this.updateAnim();
      switch(this.kind) {
      case 1:
      case 124:
         this.updateIdle();
         break;
      case 105:
      case 123:
         this.updateAi();
      }

      this.updateScreenPos();
   }

   public int getId() {
      return this.id;
   }

   public int getType() {
      return this.type;
   }

   /**
    * Primary actors with animation 8 or 1, and others with animation 1 or 3, face 6; all others
    * face 5.
    */
   public int pickFacing(int anim, boolean primary) {
      int result = 5;
      if(primary) {
         if(anim == 8 || anim == 1) {
            result = 6;
         }
      } else if(anim == 1 || anim == 3) {
         result = 6;
      }

      return result;
   }

   public int getFlagValue() {
      return this.hasFlags()?this.flags[2]:-1;
   }

   public boolean hasPayloadFlag() {
      return this.payload != null && this.payload[0] == 1;
   }

   public int getPayloadFirst() {
      return this.payload != null?this.payload[1]:-1;
   }

   public int getPayloadSecond() {
      return this.payload != null?this.payload[2]:-1;
   }

   public void updateAi() {
      int code;
      // Idle: timer accumulates frame time, and a roll in 0 to 1000 below 50 (mode 1) or 30 starts
      // a random walk. Otherwise, after 2000 ms idle, a roll below 300 in mode 0 plays a one-shot.
      // Mode 0 with roll 120 and timer 2500 takes the second branch. No rolls happen while this
      // actor is being dragged.
      if(this.state == 0) {
         this.timer += GLLib.frameTime;
         if(!GameController.isDragging || GameController.draggedActor != this) {
            int roll = GLLib.random(0, 1000);
            if(roll < (this.getMode() == 1?50:30)) {
               if(this.isPathing() && this.pickRandomSpot()) {
                  this.setState(1);
               }
            } else if(this.timer >= 2000 && roll < 300 && this.getMode() == 0) {
               code = this.chooseRandomCode(this.facing);
               if(code >= 0) {
                  this.player.playAnimFrom(code, 1);
                  this.setState(2);
                  this.timer = 0;
               }
            }
         }

         // The idle loop is restarted only if no walk or one-shot began this frame.
         if(this.state == 0 && this.player.isFinished()) {
            code = this.chooseIdleCode(this.facing);
            if(code >= 0) {
               this.player.playAnimFrom(code, -1);
            }
         }
      } else if(this.state == 1) {
         // walkPath sets arrived inside advancePath and the check right after sees it before the
         // next advancePath resets it to idle.
         this.advancePath();
         if(this.isPathDone()) {
            this.setState(0);
         }
      } else if(this.state == 2) {
         if(this.player.isFinished()) {
            this.setState(0);
            code = this.chooseIdleCode(this.facing);
            if(code >= 0) {
               this.player.playAnimFrom(code, -1);
            }
         }
      } else if(this.state == 3) {
         // State 3 keeps replaying idle and never leaves on its own.
         if(this.player.isFinished()) {
            code = this.chooseIdleCode(this.facing);
            if(code >= 0) {
               this.player.playAnimFrom(code, -1);
            }
         }
      } else if(this.state == 4) {
         this.advancePath();
      }

   }

   public void drawSprite() {
      // Nothing is drawn during draw pass 1 or without a player.
      if(GameController.drawPass != 1 && this.player != null) {
         // Mode 1 draws the shadow 10 px higher, and in game mode 16 is hidden altogether unless
         // showElevated is set.
         if(this.getMode() == 1) {
            if(GameController.gameMode == 16 && !GameController.showElevated) {
               return;
            }

            this.drawShadowAt(this.screenX, this.screenY - 10);
         } else {
            this.drawShadowAt(this.screenX, this.screenY);
         }

         GameController.placeSprite(this.player, this.screenX, this.screenY);
         this.player.draw();
      }

   }

   public boolean isSpecialType() {
      // Matches when the type equals column 0 of any typeTable row from 4 to 13.
      return this.type == GameController.typeTable[4][0] || this.type == GameController.typeTable[5][0] || this.type == GameController.typeTable[6][0] || this.type == GameController.typeTable[7][0] || this.type == GameController.typeTable[8][0] || this.type == GameController.typeTable[8][0] || this.type == GameController.typeTable[9][0] || this.type == GameController.typeTable[10][0] || this.type == GameController.typeTable[11][0] || this.type == GameController.typeTable[12][0] || this.type == GameController.typeTable[13][0];
   }

   public void resetToIdle() {
      this.stopPath();
      this.setState(0);
   }

   public boolean isSpecialKind() {
      return this.kind == 105 || this.kind == 123;
   }

   /**
    * Picks a random grid cell and, unless it is blocked for kind 123's pass mask, paths to it;
    * returns true only when walking actually started, so the same cell or an empty route gives
    * false.
    */
   public boolean pickRandomSpot() {
      if(GameController.gridWidth > 0 && GameController.gridHeight > 0) {
         int targetCellX = GLLib.random(0, GameController.gridWidth);
         int targetCellY = GLLib.random(0, GameController.gridHeight);
         if(!GameController.isCellBlocked(targetCellX, targetCellY, GameController.getPassMask(123))) {
            this.pathTo(targetCellX, targetCellY);
            if(this.pathState[0] == 1) {
               return true;
            }

            return false;
         }
      }

      return false;
   }

   public int getVariant() {
      return this.params[6];
   }

   public int getExtraB() {
      return this.params[8];
   }

   public int computeExtraCode() {
      // extraB 203 gives 203 / 100 * 5 + 203 % 100 + 1 + 1198 = 10 + 3 + 1199 = 1212.
      return this.getExtraB() / 100 * 5 + this.getExtraB() % 100 + 1 + 1198;
   }

   public int getRows() {
      return this.params[0];
   }

   public int getColDy() {
      return this.params[5];
   }

   public int getMode() {
      return this.params[1];
   }

   public int getRowDx() {
      return this.params[2];
   }

   public int getRowDy() {
      return this.params[3];
   }

   public int getRank() {
      return this.rank;
   }

   public int getColDx() {
      return this.params[4];
   }

   public int getExtraA() {
      return this.params[7];
   }

   public Sprite getSpriteSheet() {
      // Uses spriteSetIndex, a separate field from the spriteSetId read by getSpriteDef.
      return GameController.sprites[this.spriteSetIndex];
   }

   public void clearSlots() {
      if(this.slots != null) {
         for(int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = -1;
         }
      }

   }

   /**
    * Only idle actors move along a path and restart the idle loop when the current animation
    * finishes.
    */
   public void updateIdle() {
      if(this.state == 0) {
         this.advancePath();
         if(this.player.isFinished()) {
            int code = this.chooseIdleCode(this.facing);
            if(code >= 0) {
               this.player.playAnimFrom(code, -1);
            }
         }
      }

   }

   /**
    * Draw order is shadow, then sub-players, then the main player on top. Sub-players are moved to
    * the screen position on every draw.
    */
   public void drawWithSubs() {
      if(GameController.drawPass != 1 && this.player != null) {
         this.drawShadowAt(this.screenX, this.screenY);
         if(this.subPlayers != null) {
            for(int i = 0; i < this.subPlayers.length; ++i) {
               if(this.subPlayers[i] != null) {
                  // Sub-players take the raw screen position, while the main player goes through
                  // placeSprite.
                  this.subPlayers[i].x = this.screenX;
                  this.subPlayers[i].y = this.screenY;
                  this.subPlayers[i].draw();
               }
            }
         }

         GameController.placeSprite(this.player, this.screenX, this.screenY);
         this.player.draw();
      }

   }

   public boolean isSiege() {
      return this.kind == 124;
   }

   /**
    * Precondition: the actor is in a bucket, since bucketIndex picks the head or tail to patch
    * when it is first or last. Links are cleared afterwards so it can be added again.
    */
   public void unlink() {
      if(this.prev != null) {
         this.prev.next = this.next;
      } else {
         headByBucket[this.bucketIndex] = this.next;
      }

      if(this.next != null) {
         this.next.prev = this.prev;
      } else {
         tailByBucket[this.bucketIndex] = this.prev;
      }

      this.bucketIndex = -1;
      this.next = null;
      this.prev = null;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public Sprite getSpriteDef() {
      return GameController.sprites[this.spriteSetId];
   }

   public int getGroupId() {
      return this.groupId;
   }

   public int getOwnerId() {
      return this.ownerId;
   }

   public SpritePlayer getPlayer() {
      return this.player;
   }

   /**
    * Kinds 2, 118 and 119 are always renderable; kind 3 only without a player and with type
    * outside 12 to 15; kinds 21 and 120 only without a player; kinds 121 and 122 without a player
    * or on layer 14 or 15. Other kinds are not.
    */
   public boolean isRenderable() {
      boolean renderable = false;
      switch(this.kind) {
      case 2:
      case 118:
      case 119:
         renderable = true;
         break;
      case 3:
         if(this.type != 13 && this.type != 12 && this.type != 14 && this.type != 15) {
            if(this.player != null) {
               renderable = false;
            } else {
               renderable = true;
            }
         }
         break;
      case 21:
         if(this.player != null) {
            renderable = false;
         } else {
            renderable = true;
         }
         break;
      case 120:
         if(this.player != null) {
            renderable = false;
         } else {
            renderable = true;
         }
         break;
      case 121:
      case 122:
         if(this.player != null && this.layer != 14 && this.layer != 15) {
            renderable = false;
         } else {
            renderable = true;
         }
      }

      return renderable;
   }

   public void updateAnim() {
      if(this.player != null) {
         this.player.advance(GLLib.frameTime);
      }

      if(this.subPlayers != null) {
         for(int i = 0; i < this.subPlayers.length; ++i) {
            if(this.subPlayers[i] != null) {
               this.subPlayers[i].advance(GLLib.frameTime);
            }
         }
      }

   }

   /**
    * Drawing uses these, so they lag the world position until the next tick.
    */
   public void updateScreenPos() {
      this.screenX = this.x - GameController.cameraX;
      this.screenY = this.y - GameController.cameraY;
   }

   public void runFrameLogic() {
      // A dormant type 15 actor wakes once any objective owned by it reaches state 7 in the
      // current stage; other dormant actors are skipped entirely.
      if(this.dormant) {
         if(this.type == 15) {
            boolean woken = false;

            for(int i = 0; i < GameController.objectiveCounts[GameController.currentStage]; ++i) {
               if(GameController.objectiveActors[i].ownerId == this.id && GameController.objectiveStates[GameController.currentStage][i] == 7) {
                  woken = true;
                  this.setDormant(false);
               }
            }

            if(!woken) {
               return;
            }
         } else {
            return;
         }
      }

      // Dispatches the per-frame draw or action by kind, using screen coordinates.
      switch(this.kind) {
      case 22:
         if(!this.dormant) {
            this.drawSpriteOrFrame();
         }
         break;
      case 118:
         this.drawTiled();
         break;
      case 119:
      case 120:
         this.drawItem();
         break;
      case 121:
         this.drawAnimated();
         break;
      case 122:
      case 129:
         this.drawPlain();
         break;
      case 123:
         this.drawSprite();
         break;
      case 124:
         this.drawWithSubs();
         break;
      case 125:
         this.useOnTarget();
      }

   }

   /**
    * World-coordinate drawing through SpritePlayer.drawSpriteAt; kinds 123, 124 and 129 have no
    * case here.
    */
   public void runDrawLogic() {
      if(!this.dormant) {
         switch(this.kind) {
         case 22:
            this.drawStatic();
            break;
         case 118:
            this.drawTiledStatic();
            break;
         case 119:
         case 120:
            this.drawItemStatic();
            break;
         case 121:
            this.drawAnimatedStatic();
            break;
         case 122:
            this.drawPlainStatic();
            break;
         case 125:
            this.useOnTargetStatic();
         }
      }

   }

   public boolean isOnScreen() {
      // The box passed on is the shared tmpBox.
      return this.isVisible(this.getBounds());
   }

   /**
    * Returns the shared static tmpBox, not a new array. The next getBounds call on any actor
    * overwrites it, so copy the values if they must outlive the call. Returns null when the sprite
    * has no animation (animIndex < 0), or, without a sprite, when frame is negative. Kinds 105,
    * 123 and 124 use computeBounds and add the shadow box; other kinds use computeBounds.
    */
   public int[] getBounds() {
      if(this.player != null) {
         if(this.player.animIndex < 0) {
            return null;
         } else {
            if(!this.isSpecialKind() && this.kind != 124) {
               this.player.sprite.computeBounds(tmpBox, this.player.animIndex, this.player.frameIndex, this.x, this.y, this.drawFlags | this.player.drawFlags);
            } else {
               this.player.sprite.computeBounds(tmpBox, this.player.animIndex, this.player.frameIndex, this.x, this.y, this.drawFlags | this.player.drawFlags);
            }

            // Sub-player boxes are computed at the actor's world position and merged into tmpBox.
            if(this.subPlayers != null) {
               for(int i = 0; i < this.subPlayers.length; ++i) {
                  if(this.subPlayers[i] != null && this.subPlayers[i].animIndex >= 0) {
                     this.subPlayers[i].sprite.computeBounds(GameController.tmpRect, this.subPlayers[i].animIndex, this.subPlayers[i].frameIndex, this.x, this.y, this.subPlayers[i].drawFlags);
                     GameController.unionRect(tmpBox, GameController.tmpRect);
                  }
               }
            }

            if(this.isSpecialKind() || this.kind == 124) {
               this.getShadowBounds(GameController.tmpRect);
               GameController.unionRect(tmpBox, GameController.tmpRect);
            }

            return tmpBox;
         }
      } else if(this.frame < 0) {
         return null;
      } else {
         // Special kinds pass true for the last two arguments of computeTransformedBounds and also
         // merge the shadow box.
         if(!this.isSpecialKind() && this.kind != 124) {
            this.getSpriteDef().computeTransformedBounds(tmpBox, this.frame, this.x, this.y, this.drawFlags, false, false);
         } else {
            this.getSpriteDef().computeTransformedBounds(tmpBox, this.frame, this.x, this.y, this.drawFlags, true, true);
         }

         if(!this.isSpecialKind() && this.kind != 124) {
            // Tiled objects cover the whole grid of repeated frames.
            if(this.kind == 118 && (this.params[0] > 1 || this.params[1] > 1)) {
               GameController.tmpRect2[0] = tmpBox[0];
               GameController.tmpRect2[1] = tmpBox[1];
               GameController.tmpRect2[2] = tmpBox[2];
               GameController.tmpRect2[3] = tmpBox[3];
               // With 3 rows stepping (10, 0) and 2 columns stepping (0, 20), copies of the first
               // box are merged at offsets (30, 0), (0, 40) and (30, 40).
               GameController.tmpRect[0] = GameController.tmpRect2[0] + this.params[0] * this.params[2];
               GameController.tmpRect[1] = GameController.tmpRect2[1] + this.params[0] * this.params[3];
               GameController.tmpRect[2] = GameController.tmpRect2[2] + this.params[0] * this.params[2];
               GameController.tmpRect[3] = GameController.tmpRect2[3] + this.params[0] * this.params[3];
               GameController.unionRect(tmpBox, GameController.tmpRect);
               GameController.tmpRect[0] = GameController.tmpRect2[0] + this.params[1] * this.params[4];
               GameController.tmpRect[1] = GameController.tmpRect2[1] + this.params[1] * this.params[5];
               GameController.tmpRect[2] = GameController.tmpRect2[2] + this.params[1] * this.params[4];
               GameController.tmpRect[3] = GameController.tmpRect2[3] + this.params[1] * this.params[5];
               GameController.unionRect(tmpBox, GameController.tmpRect);
               GameController.tmpRect[0] = GameController.tmpRect2[0] + this.params[0] * this.params[2] + this.params[1] * this.params[4];
               GameController.tmpRect[1] = GameController.tmpRect2[1] + this.params[0] * this.params[3] + this.params[1] * this.params[5];
               GameController.tmpRect[2] = GameController.tmpRect2[2] + this.params[0] * this.params[2] + this.params[1] * this.params[4];
               GameController.tmpRect[3] = GameController.tmpRect2[3] + this.params[0] * this.params[3] + this.params[1] * this.params[5];
               GameController.unionRect(tmpBox, GameController.tmpRect);
            }
         } else {
            this.getShadowBounds(GameController.tmpRect);
            GameController.unionRect(tmpBox, GameController.tmpRect);
         }

         return tmpBox;
      }
   }

   public boolean isToggled() {
      // Requires active flags as well as the toggled marker.
      return this.isActive() && this.flags[1] == 1;
   }

   public boolean isActive() {
      return this.flags != null && this.flags[0] == 1;
   }

   public boolean hasFlags() {
      return this.flags != null;
   }

   /**
    * Only active actors toggle. Type 13 invalidates its old frame before any swap, a set toggled
    * frame replaces the frame and invalidates the new area, and button types invalidate the
    * current frame. Type 12 sets palette 2 in flags[5] and remaps its animation's palette, so it
    * needs a player.
    */
   public void activate() {
      if(this.isActive()) {
         if(this.type == 13) {
            GameController.invalidateFrame(this.getSpriteDef(), this.frame, this.x, this.y);
         }

         if(this.flags[3] >= 0) {
            this.frame = this.flags[3];
            GameController.invalidateFrame(this.getSpriteDef(), this.frame, this.x, this.y);
         }

         if(this.type >= 401 && this.type <= 411 || this.type == 17) {
            GameController.invalidateFrame(this.getSpriteDef(), this.frame, this.x, this.y);
         }

         if(this.type == 12) {
            this.flags[5] = 2;
            GameController.remapAnimPalette(this.getSpriteDef(), this.player.animIndex, 0, 2);
         }

         this.flags[1] = 1;
      }

   }

   public void deactivate() {
      // Runs only if currently toggled; does not check the active flag. It mirrors activate,
      // restoring defaultFrame and palette -1.
      if(this.hasFlags() && this.flags[1] == 1) {
         if(this.type == 13) {
            GameController.invalidateFrame(this.getSpriteDef(), this.frame, this.x, this.y);
         }

         if(this.flags[3] >= 0) {
            this.frame = this.defaultFrame;
            GameController.invalidateFrame(this.getSpriteDef(), this.frame, this.x, this.y);
         }

         if(this.type >= 401 && this.type <= 411 || this.type == 17) {
            GameController.invalidateFrame(this.getSpriteDef(), this.frame, this.x, this.y);
         }

         if(this.type == 12) {
            this.flags[5] = -1;
            GameController.remapAnimPalette(this.getSpriteDef(), this.player.animIndex, 2, 0);
         }

         this.flags[1] = 0;
      }

   }

   public void resetActor() {
      this.stopPath();
      this.setState(0);
   }

   public void drawSpriteOrFrame() {
      if(this.player != null) {
         GameController.placeSprite(this.player, this.screenX, this.screenY);
         this.player.draw();
      } else if(this.frame >= 0) {
         // Failures in the static frame draw are logged and drawing continues.
         try {
            this.getSpriteDef().drawLayer(GLLib.graphics, this.frame, this.screenX, this.screenY, this.drawFlags);
         } catch (Exception e) {
            GameController.logException(e);
         }
      }

   }

   public void drawStatic() {
      if(this.frame >= 0) {
         SpritePlayer.drawSpriteAt(0, this.getSpriteDef(), this.frame, this.x, this.y, this.drawFlags, false);
      }

   }

   public boolean isPathing() {
      return this.pathState != null && this.pathState[1] == 1;
   }

   public boolean isPathDone() {
      // Requires pathState; true only in the arrived status.
      return this.pathState[0] == 2;
   }

   public void stopPath() {
      // An idle path is left alone; otherwise idle plays, directions reset and any held path is
      // dropped.
      if(this.pathState[0] != 0) {
         this.applyIdle(this.facing);
         this.pathState[4] = -1;
         this.pathState[5] = this.pathState[4];
         if(this.pathState[8] == 1) {
            this.pathState[8] = 0;
            this.path = null;
         }

         this.setPathStatus(0);
      }

   }

   public void advancePath() {
      // Does nothing unless the path is enabled and not idle.
      if(this.isPathing() && this.pathState[0] != 0) {
         if(this.pathState[0] == 1) {
            int prevX = this.x;
            int prevY = this.y;
            if(this.pathState[8] == 1) {
               this.walkPath(GLLib.frameTime);
            }

            // Siege actors drag the camera along as they walk.
            if(this.kind == 124) {
               this.followCamera(prevX, prevY);
            }
         } else if(this.pathState[0] == 2) {
            this.pathState[8] = 0;
            this.path = null;
            if(this.type == 1) {
               GameController.cameraFollow = false;
               GameController.resetCamera();
            }

            this.setPathStatus(0);
         }
      }

   }

   public int getScore() {
      return this.score;
   }

   public void updateCell() {
      // Re-registers in the grid only when the cell changed since the last registration.
      if(this.lastCellX != this.cellX || this.lastCellY != this.cellY) {
         this.lastCellX = this.cellX;
         this.lastCellY = this.cellY;
         GameController.removeFromGrid(this);
         GameController.addToGrid(this);
      }

   }

   public void useOnTarget() {
      // Off-screen actors neither draw nor complete objectives.
      if(this.isOnScreen()) {
         if(this.frame >= 0) {
            this.getSpriteDef().drawLayer(GLLib.graphics, this.frame, this.screenX, this.screenY, this.drawFlags);
         }

         // In game mode 16, every objective of the current stage in state 7 whose actor type
         // matches params[0] is completed.
         if(GameController.gameMode == 16) {
            for(int i = 0; i < GameController.objectiveCounts[GameController.currentStage]; ++i) {
               if(GameController.objectiveActors[i].type == this.params[0] && GameController.objectiveStates[GameController.currentStage][i] == 7) {
                  GameController.completeObjective(i);
               }
            }
         }
      }

   }

   /**
    * Same as useOnTarget but drawn in world coordinates.
    */
   public void useOnTargetStatic() {
      if(this.isOnScreen()) {
         if(this.frame >= 0) {
            SpritePlayer.drawSpriteAt(0, this.getSpriteDef(), this.frame, this.x, this.y, this.drawFlags, false);
         }

         if(GameController.gameMode == 16) {
            for(int i = 0; i < GameController.objectiveCounts[GameController.currentStage]; ++i) {
               if(GameController.objectiveActors[i].type == this.params[0] && GameController.objectiveStates[GameController.currentStage][i] == 7) {
                  GameController.completeObjective(i);
               }
            }
         }
      }

   }

   public void drawAnimated() {
      boolean visible = true;
      // Type 13 is hidden while active but not toggled.
      if(this.type == 13 && this.isActive() && !this.isToggled()) {
         visible = false;
      }

      // Button frame: hovered shows activeFrame, pressed shows the toggled frame in flags[3], idle
      // but active shows defaultFrame, and a toggled button keeps its current frame. flags must be
      // set for these types.
      if(this.type >= 401 && this.type <= 411) {
         if(GameController.isHovered(this)) {
            this.frame = this.activeFrame;
         } else if(GameController.isPressed(this)) {
            this.frame = this.flags[3];
         } else if(this.isActive() && !this.isToggled()) {
            this.frame = this.defaultFrame;
         }
      }

      if(this.type == 17) {
         if(GameController.isGlobalHovered()) {
            this.frame = this.activeFrame;
         } else if(GameController.isGlobalPressed()) {
            this.frame = this.flags[3];
         } else if(this.isActive() && !this.isToggled()) {
            this.frame = this.defaultFrame;
         }
      }

      int palette = -1;
      if(this.player != null) {
         if(visible) {
            int spritePalette;
            // Palette 0 of the shared sprite is swapped only for this draw and then restored, so
            // other actors using the sprite keep their palette.
            if(this.isToggled() && this.flags[5] >= 0) {
               spritePalette = this.player.sprite.getCurrentPalette(0);
               this.player.sprite.setCurrentPalette(0, this.flags[5]);
            } else {
               spritePalette = -1;
            }

            this.player.x = this.screenX;
            this.player.y = this.screenY;
            this.player.draw();
            if(this.isToggled() && this.flags[5] >= 0) {
               this.player.sprite.setCurrentPalette(0, spritePalette);
            }
         }
      } else if(this.frame >= 0 && visible) {
         if(this.isToggled() && this.flags[5] >= 0) {
            palette = this.getSpriteDef().getCurrentPalette(0);
            this.getSpriteDef().setCurrentPalette(0, this.flags[5]);
         }

         this.getSpriteDef().drawLayer(GLLib.graphics, this.frame, this.screenX, this.screenY, this.drawFlags);
         if(this.isToggled() && this.flags[5] >= 0) {
            this.getSpriteDef().setCurrentPalette(0, palette);
         }
      }

   }

   /**
    * Same frame and palette rules as drawAnimated, but only the static frame is drawn, in world
    * coordinates; the player is ignored.
    */
   public void drawAnimatedStatic() {
      boolean visible = true;
      if(this.type == 13 && this.isActive() && !this.isToggled()) {
         visible = false;
      }

      if(this.type >= 401 && this.type <= 411) {
         if(GameController.isHovered(this)) {
            this.frame = this.activeFrame;
         } else if(GameController.isPressed(this)) {
            this.frame = this.flags[3];
         } else if(this.isActive() && !this.isToggled()) {
            this.frame = this.defaultFrame;
         }
      }

      if(this.type == 17) {
         if(GameController.isGlobalHovered()) {
            this.frame = this.activeFrame;
         } else if(GameController.isGlobalPressed()) {
            this.frame = this.flags[3];
         } else if(this.isActive() && !this.isToggled()) {
            this.frame = this.defaultFrame;
         }
      }

      if(visible && this.frame >= 0) {
         int palette = -1;
         if(this.isToggled() && this.flags[5] >= 0) {
            palette = this.getSpriteDef().getCurrentPalette(0);
            this.getSpriteDef().setCurrentPalette(0, this.flags[5]);
         }

         SpritePlayer.drawSpriteAt(0, this.getSpriteDef(), this.frame, this.x, this.y, this.drawFlags, false);
         if(this.isToggled() && this.flags[5] >= 0) {
            this.getSpriteDef().setCurrentPalette(0, palette);
         }
      }

   }

   public void drawPlain() {
      boolean visible = true;
      // Same type 13 visibility rule as drawAnimated, without button frames or palette swaps.
      if(this.type == 13 && this.isActive() && !this.isToggled()) {
         visible = false;
      }

      if(this.player != null) {
         if(visible) {
            this.player.x = this.screenX;
            this.player.y = this.screenY;
            this.player.draw();
         }
      } else if(this.frame >= 0 && visible) {
         this.getSpriteDef().drawLayer(GLLib.graphics, this.frame, this.screenX, this.screenY, this.drawFlags);
      }

   }

   public void drawPlainStatic() {
      if(this.frame >= 0) {
         SpritePlayer.drawSpriteAt(0, this.getSpriteDef(), this.frame, this.x, this.y, this.drawFlags, false);
      }

   }

   /**
    * Items draw only their static frame; drawItem is the screen-coordinate counterpart.
    */
   public void drawItemStatic() {
      if(this.frame >= 0) {
         SpritePlayer.drawSpriteAt(0, this.getSpriteDef(), this.frame, this.x, this.y, this.drawFlags, false);
      }

   }

   public void drawItem() {
      if(this.frame >= 0) {
         this.getSpriteDef().drawLayer(GLLib.graphics, this.frame, this.screenX, this.screenY, this.drawFlags);
      }

   }

   /**
    * Draws params[0] rows of params[1] tiles. With x = 100, 2 rows stepping (0, 40) and 3 columns
    * stepping (50, 0), tiles land at x 100, 150 and 200 on two rows 40 px apart, six draws in all,
    * each shifted by the camera.
    */
   public void drawTiled() {
      if(this.frame >= 0) {
         if(this.params[2] != 0) {
            int firstStep = (GameController.viewRect[0] - this.x + this.params[2] - 1) / this.params[2];
            int lastStep = (GameController.viewRect[2] - this.x + this.params[2] - 1) / this.params[2];
         }

         if(this.params[5] != 0) {
            int firstStep = (GameController.viewRect[1] - this.y + this.params[5] - 1) / this.params[5];
            int lastStep = (GameController.viewRect[3] - this.y + this.params[5] - 1) / this.params[5];
         }

         int rowX = this.x;
         int rowY = this.y;

         for(int row = 0; row < this.params[0]; ++row) {
            int tileX = rowX;
            int tileY = rowY;

            for(int col = 0; col < this.params[1]; ++col) {
               this.getSpriteDef().drawLayer(GLLib.graphics, this.frame, tileX - GameController.cameraX, tileY - GameController.cameraY, this.drawFlags);
               tileX += this.params[4];
               tileY += this.params[5];
            }

            rowX += this.params[2];
            rowY += this.params[3];
         }
      }

   }

   /**
    * Same grid as drawTiled, drawn in world coordinates.
    */
   public void drawTiledStatic() {
      if(this.frame >= 0) {
         if(this.params[2] != 0) {
            int firstStep = (GameController.viewRect[0] - this.x + this.params[2] - 1) / this.params[2];
            int lastStep = (GameController.viewRect[2] - this.x + this.params[2] - 1) / this.params[2];
         }

         if(this.params[5] != 0) {
            int firstStep = (GameController.viewRect[1] - this.y + this.params[5] - 1) / this.params[5];
            int lastStep = (GameController.viewRect[3] - this.y + this.params[5] - 1) / this.params[5];
         }

         int rowX = this.x;
         int rowY = this.y;

         for(int row = 0; row < this.params[0]; ++row) {
            int tileX = rowX;
            int tileY = rowY;

            for(int col = 0; col < this.params[1]; ++col) {
               SpritePlayer.drawSpriteAt(0, this.getSpriteDef(), this.frame, tileX, tileY, this.drawFlags, false);
               tileX += this.params[4];
               tileY += this.params[5];
            }

            rowX += this.params[2];
            rowY += this.params[3];
         }
      }

   }

   public boolean isSized() {
      return this.cellW > 0 && this.cellH > 0;
   }

   /**
    * A null record is ignored. Reads the emitter-style fields without the id, sets tag to -1 and
    * copies type into baseType; a player is built only for a non-negative-one animation with a
    * valid sprite set, playing once. The actor is not added to any bucket.
    */
   public void loadFrom(short[] data) {
      if(data != null) {
         this.kind = data[0];
         this.x = data[2];
         this.y = data[3];
         this.spriteSetId = data[4];
         this.frame = data[6];
         this.tag = -1;
         this.animId = data[5];
         this.type = data[7];
         Sprite spriteDef = GameController.sprites != null && this.spriteSetId >= 0 && this.spriteSetId < GameController.sprites.length ? GameController.sprites[this.spriteSetId] : null;
         this.baseType = data[7];
         if(this.animId != -1 && GameController.sprites != null && this.spriteSetId >= 0 && this.spriteSetId < GameController.sprites.length && spriteDef != null) {
            this.player = new SpritePlayer(spriteDef, this.x, this.y);
            this.setAnimFrame(1);
         }

      }
   }

   // Tests each module of the frame; some kinds use a shrunken hit area.
   public boolean pixelHit(int px, int py, int hitFrame, int hitFlags) {
      int moduleCount = this.getSpriteDef().getFrameFModuleCount(hitFrame);

      for(int module = 0; module < moduleCount; ++module) {
         this.getSpriteDef().computeBoundsScaled(tmpBox, hitFrame, module, this.x, this.y, hitFlags, 0, 0);
         // Special kinds and type 1 shrink each module box to 38% around the actor's position: x =
         // 100 with a module edge at 150 becomes 100 + 50 * 38 / 100 = 119.
         if(this.isSpecialKind() || this.type == 1) {
            tmpBox[0] = this.x + (tmpBox[0] - this.x) * 38 / 100;
            tmpBox[1] = this.y + (tmpBox[1] - this.y) * 38 / 100;
            tmpBox[2] = this.x + (tmpBox[2] - this.x) * 38 / 100;
            tmpBox[3] = this.y + (tmpBox[3] - this.y) * 38 / 100;
         }

         if(GameController.rectContains(px, py, tmpBox)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same mapping as directionTo but on world coordinates; identical points give -1.
    */
   public int directionBetween(int fromX, int fromY, int toX, int toY) {
      return fromX < toX?(fromY < toY?7:(fromY == toY?3:5)):(fromX > toX?(fromY < toY?6:(fromY == toY?2:4)):(fromY < toY?1:(fromY > toY?0:-1)));
   }

   public void setState(int state) {
      this.state = state;
   }

   public void setDormant(boolean dormant) {
      this.dormant = dormant;
   }

   /**
    * Does nothing until initPath has created pathState.
    */
   public void setEnabled(boolean enabled) {
      if(this.pathState != null) {
         this.pathState[1] = enabled?1:0;
      }

   }
}
