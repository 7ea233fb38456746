/*
 * Keeps shared static state for two sides of moving cars and picks which car each side controls
 * and how one car is steered. chooseTargets scans cars 1 to 3 of both sides against the player
 * position in playerState. On each scan it refreshes grid occupancy, an angle histogram and
 * close-range tallies, and writes candidate indices into slots 31 to 33 of the active side's car
 * array. When gameMode is 32 it may pass control to another car through selectSlot, which repoints
 * activeCars at a row of carStates and issues commands. steerUnit turns the low bits of eventFlags
 * into an octant heading and a velocity.
 */
import com.hellomoto.fullscreen.FullCn;

public final class baldEagle extends FullCn implements Runnable {

   /**
    * Holds carData[14] bits OR-ed in by steerUnit; once a car's bits are set, a half-turn request
    * for it moves only one octant at a time.
    */
   private static int abilityMask;
   public static int eventFlags;
   private static int gameMode;
   private static int cooldown3;
   private static int lastSteer;
   private static int activeSide;
   private static int anyCarActive;
   private static int[] playerState;
   private static int[] sineTable;
   private static int[] lastShot;
   private static int[] cellIndex;
   /**
    * Per side and car, the cell last counted in animFrames, or -1, so the old count can be undone
    * before the new one is added.
    */
   private static int[][] cellOf;
   private static int[][] gaugeData;
   private static int[][] activeCars;
   public static int[][][] carStates;
   private static boolean alive;
   private static byte[] powerTable;
   /**
    * Per side, the number of cars in each of 384 cells; chooseTargets keeps it in step with
    * cellOf.
    */
   private static byte[][] animFrames;
   private static byte[] blockedDirections;
   /**
    * 32 angle buckets counting opposing cars within 30 units of the player.
    */
   private static byte[] angleHistogram;
   private static byte[] headingTable;
   private static int tickCount;

   private static void chooseTargets(int statusFlag, int baseAngle, int benchRate) {
      int leftIdx = -1;
      int rightIdx = -1;
      int farIdx = -1;
      // 40000 means nothing found yet; all lengths are squared whole units after the >>16 shifts.
      int backLen = 40000;
      int rightLen = 40000;
      int farLen = 40000;
      int len = 40000;
      int playerX = playerState[0];
      int playerY = playerState[1];
      int farScore = 0;
      int nearScore = 0;
      if (statusFlag >= 0) {
         activeCars[activeSide][32] = -1;
         activeCars[activeSide][31] = -1;
      }

      int i;
      // Car index 0 is never scanned, and the loop always leaves i at 0.
      for(i = 3; i >= 1; --i) {
         for(int owner = 0; owner <= 1; ++owner) {
            int[] pool = carStates[owner][i];
            int x = pool[0];
            int y = pool[1];
            int oldCell;
            if ((oldCell = cellOf[owner][i]) >= 0) {
               --animFrames[owner][oldCell];
            }

            // grid cell occupancy: 16 columns, capped at the last cell
            int cell;
            if (x >= 0 && y >= 0) {
               // Cells are 8 whole units wide: x = 40<<16 and y = 20<<16 give 2*16 + 5 = 37.
               cell = (y >> 19 << 4) + (x >> 19);
               if (cell >= 384) {
                  cell = 383;
               }

               ++animFrames[owner][cell];
            } else {
               cell = -1;
            }

            cellOf[owner][i] = cell;
            // Squared whole-unit distance to the player, so 144, 900 and 14400 mean 12, 30 and 120
            // units.
            int dx = x - playerX >> 16;
            int dy = y - playerY >> 16;
            int lenSq = dx * dx + dy * dy;
            if (owner != activeSide) {
               if (lenSq < farLen) {
                  farLen = lenSq;
               }

               if (i != 0 && pool[27] == 0) {
                  // A car whose dy has the opposite sign to pool[29] competes in backLen/leftIdx,
                  // any other in rightLen/rightIdx; each keeps only the nearest.
                  if (dy * pool[29] < 0) {
                     if (lenSq < backLen) {
                        backLen = lenSq;
                        leftIdx = i;
                     }
                  } else if (lenSq < rightLen) {
                     rightLen = lenSq;
                     rightIdx = i;
                  }
               }

               int oldRole;
               // Last scan's contributions are removed first, so the tallies reflect only current
               // positions.
               if ((oldRole = lastShot[i]) >= 0) {
                  lastShot[i] = -1;
                  anyCarActive -= powerTable[oldRole];
                  --blockedDirections[oldRole];
               }

               int oldBucket;
               if ((oldBucket = cellIndex[i]) >= 0) {
                  cellIndex[i] = -1;
                  --angleHistogram[oldBucket];
               }

               if (lenSq < 900) {
                  // Buckets are centred and wrap: angles 252 to 255 and 0 to 3 all land in bucket
                  // 0.
                  int bucket = curlew.atanLookup(dx, dy) + 4 >> 3 & 31;
                  ++angleHistogram[bucket];
                  cellIndex[i] = bucket;
                  if (lenSq < 144) {
                     // dx = 5 gives role 1, and dx = -3 gives -1 & 7 = role 7.
                     int role = dx + 2 >> 2 & 7;
                     anyCarActive += powerTable[role];
                     ++blockedDirections[role];
                     lastShot[i] = role;
                  }
               }
            } else if (statusFlag >= 0) {
               // The car the side already controls is never a candidate.
               if (activeCars[owner][10] != i) {
                  int rowY;
                  // When pool[23] is non-zero the row is mirrored, so both directions measure from
                  // the same edge.
                  if (pool[23] == 0) {
                     rowY = pool[1] >> 16;
                  } else {
                     rowY = 160 - (pool[1] >> 16);
                  }

                  if (rowY < 35) {
                     int offX;
                     if ((offX = (pool[0] >> 16) - 48) < 0) {
                        offX = -offX;
                     }

                     if (offX < 35) {
                        // A car in this zone goes to slot 33 when over about 31.6 units away,
                        // otherwise to slot 32.
                        if (lenSq > 1000) {
                           activeCars[owner][33] = i;
                        } else {
                           activeCars[owner][32] = i;
                        }
                     }
                  }

                  int angle;
                  int angleDiff;
                  // The difference is folded onto 0..128 of a 256-unit circle: angle 10 against
                  // base 240 gives 230, then 26.
                  if ((angleDiff = (angle = curlew.atanLookup(dx, dy)) - baseAngle) < 0) {
                     angleDiff = -angleDiff;
                  }

                  if (angleDiff > 128) {
                     angleDiff = 256 - angleDiff;
                  }

                  // Only cars within a quarter turn score; p runs from 128 dead ahead down to 64.
                  if (angleDiff <= 64) {
                     int bucket = angle + 4 >> 3 & 31;
                     int p = 128 - angleDiff;
                     if (owner == 0) {
                        // Adds 20 when no opposing car sits in this bucket or either neighbour.
                        if (angleHistogram[bucket] == 0 && angleHistogram[bucket + 1 & 31] == 0 && angleHistogram[bucket - 1 & 31] == 0) {
                           p += 20;
                        }

                        if (lenSq < 14400) {
                           if (p > nearScore && i != 0) {
                              nearScore = p;
                              activeCars[owner][32] = i;
                           }
                        } else if (p > farScore && pool[0] > 0 && pool[1] > 0) {
                           farScore = p;
                           activeCars[owner][31] = i;
                        }
                     } else {
                        int col = (pool[0] >> 16) - 4 >> 3;
                        int row = (pool[1] >> 16) - 4 >> 3;
                        if (col >= 0 && row >= 0) {
                           int cellIdx = (row << 4) + col;
                           int enemy = owner ^ 1;
                           // free space around the target, from the opposing side's occupancy
                           int freeScore;
                           // Each free cell in the 2x2 block scores 64, so one occupied cell gives
                           // 192, which must beat benchRate.
                           if ((freeScore = 4 - (animFrames[enemy][cellIdx] + animFrames[enemy][cellIdx + 1] + animFrames[enemy][cellIdx + 16] + animFrames[enemy][cellIdx + 17]) << 6) > benchRate && angleHistogram[bucket] == 0 && angleHistogram[bucket + 1 & 31] == 0 && angleHistogram[bucket - 1 & 31] == 0) {
                              if (bucket < 2500) {
                                 if (p > nearScore) {
                                    nearScore = p;
                                    activeCars[owner][32] = i;
                                 }
                              } else if (p > farScore) {
                                 farScore = p;
                                 activeCars[owner][31] = i;
                              }
                           }
                        }
                     }
                  }
               }
            } else if (i != 0 && pool[27] == 0 && lenSq < len) {
               len = lenSq;
               farIdx = i;
            }
         }
      }

      if (gameMode == 32) {
         int action;
         if (alive) {
            action = -1;
            if (i == 1) {
               action = 10;
               if (backLen < rightLen) {
                  i = leftIdx;
               } else {
                  i = rightIdx;
               }

               if (playerState[11] == 0) {
                  selectSlot(activeSide, farIdx, 10);
               }
            }
         } else {
            // Mirrored row of the controlled car; under 40 it prefers the back candidate with
            // action 8.
            if (activeCars[activeSide][23] == 0) {
               action = activeCars[activeSide][1] >> 16;
            } else {
               action = 160 - (activeCars[activeSide][1] >> 16);
            }

            i = -1;
            if (action < 40) {
               i = leftIdx;
               action = 8;
            }

            if (i == -1) {
               // Action 11 with the right candidate needs rightLen below a quarter of backLen,
               // e.g. 100 against 500.
               if (rightLen < backLen >> 2) {
                  action = 11;
                  i = rightIdx;
               } else {
                  action = 8;
                  i = leftIdx;
               }
            }
         }

         // Only on side 0's turn, and the switch applies to side 1.
         if (activeSide == 0 && action >= 0) {
            selectSlot(activeSide ^ 1, i, action);
         }
      }

      // Stores the nearest opposing squared distance, or 40000 if none.
      activeCars[activeSide][24] = farLen;
   }

   private static void selectSlot(int side, int idx, int action) {
      if (idx != -1) {
         // Slot 10 holds the controlled car's index; the outgoing car gets command 2 when its slot
         // 27 is 0.
         if (activeCars[side][10] != idx) {
            if (activeCars[side][27] == 0) {
               issueCommand(activeCars[side], gaugeData[side], 0, 0, 2);
            }

            // activeCars[side] now aliases the carStates row, so later writes change that car's
            // own state.
            activeCars[side] = carStates[side][idx];
         }

         int state;
         // Cars whose slot 17 holds one of these states keep their current action.
         if ((state = activeCars[side][17]) != 8 && state != 12 && state != 10 && state != 11 && state != 16 && state != 27 && state != 5) {
            issueCommand(activeCars[side], gaugeData[side], 0, 0, action);
         }
      }

   }

   private static void steerUnit(int[] carData, boolean halt) {
      // Nothing happens without a direction in the low 4 bits.
      if ((eventFlags & 15) != 0) {
         if (cooldown3 > 0) {
            --cooldown3;
         }

         // The same direction repeated during the cooldown is ignored, so a stepped half-turn is
         // not repeated at once.
         if (cooldown3 > 0 && lastSteer == (eventFlags & 15)) {
            return;
         }

         int target = headingTable[eventFlags & 15];
         // Slot 30 holds the octant times 4, as written below, so >>2 recovers it.
         int current = carData[30] >> 2;
         if ((abilityMask & carData[14]) != 0) {
            int turn = target - current;
            // These four wrap cases give ±2: current 6 with target 0 gives -6, replaced by 2, so
            // the turn goes through 7.
            if (target == 0 && current == 6) {
               turn = 2;
            }

            if (target == 6 && current == 0) {
               turn = -2;
            }

            if (target == 1 && current == 7) {
               turn = 2;
            }

            if (target == 7 && current == 1) {
               turn = -2;
            }

            // a half turn is taken one step at a time
            if ((turn < 0 ? -turn : turn) == 2) {
               if (turn > 0) {
                  target = current + 1 & 7;
               } else {
                  target = current - 1 & 7;
               }

               cooldown3 = 3;
               lastSteer = eventFlags & 15;
            }
         }

         // Set before the early return, so even an unchanged heading writes it.
         carData[13] = 10000;
         if ((abilityMask & carData[14]) != 0 && target == current && carData[22] != 254) {
            return;
         }

         // Octants 0..7 map to 0..224 on the 256-unit circle used by sineTable.
         int angle = target << 5;
         carData[30] = angle >> 3;
         int speed;
         // Speed keeps the low 9 bits; the 254 state with slot 50 above 2 halves it.
         if (carData[22] == 254 && carData[50] > 2) {
            speed = (carData[41] & 511) >> 1;
         } else if (carData[56] != 0) {
            speed = carData[54] & 511;
         } else {
            speed = carData[41] & 511;
         }

         // Adding 64 is a quarter turn, giving the cosine; the product is scaled by speed/128.
         carData[6] = sineTable[angle] * speed >> 7;
         carData[7] = sineTable[angle + 64 & 255] * speed >> 7;
         // Overwrites 254, so the halved-speed case holds only for one call.
         carData[22] = 30;
         abilityMask |= carData[14];
         if (halt) {
            int factor;
            // The mask was just OR-ed with carData[14], so factor 3 occurs only when carData[14]
            // is 0.
            if ((abilityMask & carData[14]) == 0) {
               factor = 3;
            } else {
               factor = 5;
            }

            playerState[13] = sineTable[angle] * factor;
            playerState[14] = sineTable[angle + 64 & 255] * factor;
         }
      }

   }
}
