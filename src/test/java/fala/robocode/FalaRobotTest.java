/*
 * Runs Robocode battles through the engine's control API, resetting the random seed each time, and
 * records every turn snapshot and each new FalaRobot bullet through a listener. The SittingDuck
 * and Crazy battles are fought once before all tests and shared; other tests fight their own. Each
 * test walks the recorded turns and uses back() to get both robots a fixed number of turns
 * earlier, in the same round and both alive. It sorts the turn into a case, tallies {held, cases}
 * with count, and then assertMost checks the share that held.
 */
package fala.robocode;

import static org.junit.Assert.assertTrue;

import java.util.*;

import org.junit.*;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

// Real battles of FalaRobot (robot 0) against a sample robot (robot 1), checked turn by turn.
public class FalaRobotTest {
    private static RobocodeEngine engine;
    /**
     * Set once in start before any test runs; the tests only read them.
     */
    private static Battle duck, crazy;

    static class Battle extends BattleAdaptor {
        final List<ITurnSnapshot> turns = new ArrayList<>();
        final Map<Integer, IBulletSnapshot> shots = new HashMap<>(); // by turn index
        /**
         * Bullet ids already recorded, since a bullet stays in every snapshot while it flies; this
         * keeps only the turn where it first appears.
         */
        final Set<Integer> seen = new HashSet<>();
        BattleResults me;

        public void onTurnEnded(TurnEndedEvent e) {
            ITurnSnapshot s = e.getTurnSnapshot();
            for (IBulletSnapshot b : s.getBullets()) {
                if (b.getOwnerIndex() == 0 && seen.add(b.getBulletId())) {
                    // Runs before turns.add, so turns.size() is the index this snapshot is about
                    // to get; adding first would shift every key by one.
                    shots.put(turns.size(), b);
                }
            }
            turns.add(s);
        }

        public void onBattleCompleted(BattleCompletedEvent e) {
            me = e.getIndexedResults()[0];
        }

        // Both robots k turns before turn i, or null in another round or without energy.
        IRobotSnapshot[] back(int i, int k) {
            // The guard i < k keeps the index from going negative, e.g. i=5, k=20 gives null; the
            // round check stops a look-back into the previous round.
            if (i < k || turns.get(i - k).getRound() != turns.get(i).getRound()) {
                return null;
            }
            IRobotSnapshot[] r = turns.get(i - k).getRobots();
            // Turns where either robot has 0 energy (dead or disabled) are left out of every
            // statistic.
            return r[0].getEnergy() > 0 && r[1].getEnergy() > 0 ? r : null;
        }
    }

    @BeforeClass
    public static void start() {
        RobocodeEngine.setLogMessagesEnabled(false);
        engine = new RobocodeEngine();
        duck = fight("sample.SittingDuck", 0.1);
        crazy = fight("sample.Crazy", 0.1);
    }

    static Battle fight(String enemy, double gunCooling) {
        // Ten rounds, 450 inactivity turns and an 800 by 600 field.
        return fight(new BattleSpecification(10, 450, gunCooling, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("fala.robocode.FalaRobot*," + enemy)));
    }

    static Battle fight(BattleSpecification specification) {
        Battle battle = new Battle();
        engine.addBattleListener(battle);
        // Resetting the seed before each battle makes every run of the tests replay the same
        // battle.
        RandomFactory.resetDeterministic(0);
        // The true flag waits for the battle to finish, so the listener holds all turns before it
        // is removed.
        engine.runBattle(specification, true);
        engine.removeBattleListener(battle);
        return battle;
    }

    static double bearing(IRobotSnapshot[] r) {
        // atan2(dx, dy) gives Robocode's convention of 0 to the north, turning clockwise: an enemy
        // due east (dx=100, dy=0) gives pi/2.
        return Math.atan2(r[1].getX() - r[0].getX(), r[1].getY() - r[0].getY());
    }

    static double distance(IRobotSnapshot[] r) {
        return Math.hypot(r[1].getX() - r[0].getX(), r[1].getY() - r[0].getY());
    }

    // The enemy's bearing off FalaRobot's bow.
    static double relative(IRobotSnapshot[] r) {
        return Utils.normalRelativeAngle(bearing(r) - r[0].getBodyHeading());
    }

    // The radar points at the enemy, so it was scanned that turn.
    static boolean scanned(IRobotSnapshot[] r) {
        // The tolerance is 0.2 radians, about 11 degrees either side.
        return Math.abs(Utils.normalRelativeAngle(r[0].getRadarHeading() - bearing(r))) < 0.2;
    }

    static boolean ram(IRobotSnapshot[] r) {
        // For example, 80 against 45 is a lead of 35 and counts as ram; 70 against 45 does not.
        return r[0].getEnergy() > r[1].getEnergy() + 30;
    }

    // More than share of at least min cases, counted as {held, cases}, hold.
    static void assertMost(int[] count, double share, int min) {
        // Strictly greater: {9, 10} with share 0.9 fails because 9 is not above 9.
        assertTrue(count[0] + " of " + count[1], count[1] >= min && count[0] > share * count[1]);
    }

    static void count(int[] count, boolean held) {
        count[0] += held ? 1 : 0;
        count[1]++;
    }

    @Test
    public void winsEveryRoundAgainstSittingDuck() {
        // Ten firsts means it won each of the 10 rounds.
        assertTrue(duck.me.getFirsts() == 10 && duck.me.getBulletDamage() > 0);
    }

    @Test
    public void radarStaysOnTheEnemy() {
        int[] on = new int[2];
        for (int i = 20; i < crazy.turns.size(); i++) {
            IRobotSnapshot[] r = crazy.back(i, 0);
            // Requiring the state 20 turns back skips the first 20 turns of each round, while the
            // radar is still finding the enemy.
            if (r != null && crazy.back(i, 20) != null) {
                count(on, scanned(r));
            }
        }
        assertMost(on, 0.9, 1000);
    }

    @Test
    public void firePowerFollowsDistanceAndOwnEnergy() {
        // A fast-cooling gun lets it fire its energy away, so some shots come below 10 energy.
        Battle walls = fight("sample.Walls", 0.7);
        int[] strong = new int[2], weak = new int[2];
        for (Map.Entry<Integer, IBulletSnapshot> shot : walls.shots.entrySet()) {
            // The state on the turn before the bullet appears is the one whose scan set its power.
            IRobotSnapshot[] r = walls.back(shot.getKey(), 1);
            double power = shot.getValue().getPower();
            // Power is set on each scan; below 1 energy the engine lowers it to what is left.
            if (r != null && scanned(r) && r[0].getEnergy() >= 1) {
                if (r[0].getEnergy() < 10) {
                    count(weak, power == 1.0);
                } else {
                    // Expected power is 600 / distance capped at 3: at 400 it is 1.5, and at 150
                    // the 4 is capped to 3.
                    count(strong, Math.abs(power - Math.min(3.0, 600.0 / distance(r))) < 0.05);
                }
            }
        }
        assertMost(strong, 0.9, 100);
        assertMost(weak, 0.8, 5);
    }

    @Test
    public void aimsStraightAtReversersAndAheadOfTheRest() {
        int[] straight = new int[2], ahead = new int[2];
        int forward = 0, backward = 0; // the last turns the enemy moved so
        for (int i = 2; i < crazy.turns.size(); i++) {
            // The gun fires before it turns: it points as the scan two turns back set it.
            IRobotSnapshot[] r = crazy.back(i, 2);
            if (r == null) {
                continue;
            }
            // forward and backward hold the latest turn index for each direction, so their gap
            // under 30 means the enemy reversed within the last 30 turns.
            forward = r[1].getVelocity() > 0 ? i : forward;
            backward = r[1].getVelocity() < 0 ? i : backward;
            IBulletSnapshot shot = crazy.shots.get(i);
            // The 31-turn look-back keeps that 30-turn window inside the current round.
            if (shot == null || crazy.back(i, 31) == null) {
                continue;
            }
            double offset = Utils.normalRelativeAngle(shot.getHeading() - bearing(r));
            // The enemy's speed across the line of sight, positive when it moves clockwise around
            // FalaRobot; the same sign in offset means the gun leads it that way.
            double sideways = r[1].getVelocity() * Math.sin(r[1].getBodyHeading() - bearing(r));
            if (Math.abs(forward - backward) < 30) {
                count(straight, Math.abs(offset) < 0.05);
            } else if (Math.abs(sideways) > 2) {
                count(ahead, offset * sideways > 0);
            }
        }
        assertMost(straight, 0.8, 10);
        assertMost(ahead, 0.8, 10);

        // Walls drives at it from straight behind its gun and, having kept its direction for over
        // 30 turns when it comes into radar range, is aimed ahead of: the gun swings round to it.
        Battle behind = fight(new BattleSpecification(new BattlefieldSpecification(1000, 2000), 1, 450, 0.1, 100,
                false, engine.getLocalRepository("fala.robocode.FalaRobot*,sample.Walls"), new RobotSetup[] {
                new RobotSetup(500.0, 300.0, 180.0), new RobotSetup(500.0, 1900.0, 180.0)}));
        int seen = 0;
        // Finds the first turn at 1200 or less apart, the radar's reach.
        while (distance(behind.turns.get(seen).getRobots()) > 1200) {
            seen++;
        }
        // Twelve turns after that the gun must be within 0.1 radians of the enemy.
        IRobotSnapshot[] r = behind.back(seen + 12, 0);
        assertTrue(Math.abs(Utils.normalRelativeAngle(r[0].getGunHeading() - bearing(r))) < 0.1);
    }

    @Test
    public void slowsToFourWhenShotAtFromAheadOrBehind() {
        int[] slowed = new int[2];
        for (int i = 1; i + 3 < crazy.turns.size(); i++) {
            // r is turn i itself; taking it through i + 3 makes sure that turn is still in the
            // same round.
            IRobotSnapshot[] before = crazy.back(i, 1), r = crazy.back(i + 3, 3);
            if (before == null || r == null || ram(r)) {
                continue;
            }
            double drop = before[1].getEnergy() - r[1].getEnergy(), side = Math.abs(relative(r));
            // The enemy's energy fell by 1 to 4 and it lies within 45 degrees of the bow or the
            // stern.
            if (drop >= 1 && drop <= 4 && (side < Math.PI / 4 || side > 3 * Math.PI / 4)) {
                // FalaRobot's speed is checked three turns after the drop.
                count(slowed, Math.abs(crazy.turns.get(i + 3).getRobots()[0].getVelocity()) <= 4);
            }
        }
        assertMost(slowed, 0.7, 5);
    }

    @Test
    public void ramsWhenItsEnergyLeadsByMoreThan30() {
        int[] atEnemy = new int[2];
        for (int i = 0; i < duck.turns.size(); i++) {
            IRobotSnapshot[] r = duck.back(i, 1), now = duck.turns.get(i).getRobots();
            if (r != null && ram(r)) {
                // The ram decision uses the previous turn; cos above 0.9 means the enemy is now
                // within about 26 degrees of the bow.
                count(atEnemy, Math.cos(relative(now)) > 0.9);
            }
        }
        assertMost(atEnemy, 0.7, 100);
        assertTrue(duck.me.getRamDamage() > 0);
    }

    @Test
    public void closesInFromAfarAndCirclesWhenNear() {
        int[] closing = new int[2], circling = new int[2];
        for (int i = 30; i < duck.turns.size(); i++) {
            IRobotSnapshot[] r = duck.back(i, 1), now = duck.turns.get(i).getRobots();
            if (r == null || ram(r) || duck.back(i, 30) == null) {
                continue;
            }
            double speed = now[0].getVelocity();
            if (distance(r) >= 200) {
                // Closing in means moving forward at 6 to 8 with the enemy within about 26 degrees
                // of the bow.
                count(closing, speed >= 5.99 && speed <= 8 && Math.cos(relative(now)) > 0.9);
            } else {
                // A sine above 0.7 puts the enemy roughly 45 to 135 degrees off the bow on either
                // side, close to broadside.
                count(circling, Math.abs(Math.sin(relative(now))) > 0.7);
            }
        }
        assertMost(closing, 0.6, 30);
        assertMost(circling, 0.6, 30);
    }
}
