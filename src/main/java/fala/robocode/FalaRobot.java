/*
 * Drives a Robocode tank whose main loop moves, turns the radar and fires, while the scan handler
 * updates the shared fields that the loop reads. Each scan records the enemy's distance, energy,
 * heading and direction of travel. It then either dodges a detected shot or sets the body turn,
 * picks bullet power from distance, and points the radar back at the enemy. Last, it aims the gun
 * directly or by circular prediction. The loop sets speed and forward movement from distance, the
 * ramming flag and the dodge countdown, then fires.
 */
package fala.robocode;

import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.HitRobotEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class FalaRobot extends AdvancedRobot {
    private static final double HALF_PI = Math.PI/2;
    private static final double QUARTER_PI = Math.PI/4;

    
    double direction = 1;
    boolean enableCustomEvent = false;

    /**
     * Set on each scan by setFirePower; the loop fires at this power and the aim prediction
     * derives bullet speed from it.
     */
    private double firePower = 1;

    /**
     * Zero until the first scan, so the loop starts in its close-range branch.
     */
    private double distanceToEnemy;
    private double lastEnergy =  100; // Last known enemy energy
    private double lastHeading;
    private long lastForwardTime;
    private long lastBackwardTime;
    /**
     * Turns left before the loop restores normal speed; while nonzero, setRobotTurn leaves the
     * body turn alone. dodgeBullet sets it to 2 or 5.
     */
    private int waitTurns = 0;
    private boolean ram = false;
    /**
     * Radar turn applied on every loop pass; it starts at a quarter turn and each scan replaces it
     * with a correction toward the enemy.
     */
    private double radar = HALF_PI;
	
    public void run(){
        
        setAdjustGunForRobotTurn(true);
        setMaxTurnRate(10); 

        int turn = 0;
        while (true) {

            setTurnRadarRightRadians(radar);

            if(distanceToEnemy < 200){
                if(waitTurns > 0){
                    waitTurns--;
                }else{
                    setMaxVelocity(8);
                }

                if(ram){
                    setAhead(100.0);
                }else{
                    // sin(turn*0.1π) has a 20-turn period, so the robot sways forward and back
                    // instead of closing in.
                    setAhead(100.0 * Math.sin(turn * 0.1 * Math.PI));
                }
               
            }else{
                if(waitTurns > 0){
                    waitTurns--;
                }else{
                    setMaxVelocity(7 + Math.sin(turn * 0.1 * Math.PI));
                }

                setAhead(100.0);
            }


            turn++;
            // fire also executes the pending set calls, so each loop pass ends one turn.
            fire(firePower);  
        }
        
    }


    public void onScannedRobot(ScannedRobotEvent e){

        double bearing = e.getBearingRadians();
        distanceToEnemy = e.getDistance();
        double heading = e.getHeadingRadians(); // Enemy heading
        double velocity = e.getVelocity(); // Enemy velocity
        double absoluteBearing = bearing + getHeadingRadians();
        
        double energy = e.getEnergy();
        double shotEnergy =  lastEnergy - energy; 
        lastEnergy = energy;

        if (velocity > 0) {
            lastForwardTime = e.getTime();
        }
        if (velocity < 0) {
            lastBackwardTime = e.getTime();
        }


        // An energy drop in the bullet power range means the enemy probably fired
        if(shotEnergy >= 1.0 && shotEnergy <= 4.0){
            dodgeBullet(shotEnergy, distanceToEnemy, bearing);

        }else{
             setRobotTurn(distanceToEnemy, bearing, energy);
        }

       
        setFirePower(distanceToEnemy);
    

        // Change in enemy heading since the last scan, used as a constant turn rate in the
        // prediction.
        double headingDifference = heading - lastHeading; 
        lastHeading = heading;

        

        double bulletSpeed = Rules.getBulletSpeed(firePower);

        double vectorX = Math.sin(absoluteBearing) * distanceToEnemy;
        double vectorY = Math.cos(absoluteBearing) * distanceToEnemy;
        

        double robotAngle = Math.atan2(vectorX, vectorY);
        
        // asin(sin(x)) keeps the turn within ±π/2, folding larger differences back; a difference
        // of 2π/3 yields π/3.
        radar =  Math.asin(Math.sin(robotAngle - getRadarHeadingRadians()));
          

        

        // The enemy moved both forward and backward within 30 ticks, so it is treated as
        // oscillating and aimed at directly.
        if (Math.abs(lastForwardTime - lastBackwardTime) < 30) { 
            setTurnGunRightRadians(Utils.normalRelativeAngle(absoluteBearing - getGunHeadingRadians()));
            return;
        }


        // Predict the enemy position assuming constant velocity and turn rate
        for (int i = 0; i < Point2D.distance(0.0, 0.0, vectorX, vectorY); i += bulletSpeed) {

            // Each pass moves the predicted point one tick along a constant-turn arc. i is an int,
            // so it grows by the truncated bullet speed (11 at power 3). The loop stops once i
            // reaches the predicted point's distance, which is recomputed on each pass.
            vectorX += velocity * Math.sin(heading);
            vectorY += velocity * Math.cos(heading);
            heading += headingDifference;
        }

        robotAngle = Math.atan2(vectorX, vectorY);
        setTurnGunRightRadians(Utils.normalRelativeAngle(robotAngle - getGunHeadingRadians()));

    }


    private void setFirePower(double distance){

        if (getEnergy() < 10){
            firePower = 1.0;
        }
        else{
            // For example, 300 px gives power 2 and 1200 px gives 0.5; anything under 200 px
            // reaches the 3.0 cap.
            firePower =  600.0 / distance; 
            if (firePower > 3.0) { 
                firePower = 3.0; 
            }
            
        }

    }
    
    private void dodgeBullet(double shotEnergy, double distance, double bearing){

       
        if(ram){
            return;
        }

        double normalbearing = Math.abs(bearing);
        // True when |bearing| lies between π/4 and 3π/4, meaning the enemy is off to one side.
        if(!(normalbearing < QUARTER_PI) && !(normalbearing > (QUARTER_PI + HALF_PI))){
            if(distance < 200){
                setAhead(-100.0);
            }else{
                double velocity = getVelocity();
                // Below 8 the limit rises to 8; at 8 it halves to 4.
                if(velocity < 8){
                    velocity = 8;
                }else{
                    velocity = velocity / 2;
                }
                setMaxVelocity(velocity);

            }
            waitTurns = 2;
        }else{
            // bearing/normalbearing is the sign of the bearing, so this turns a quarter turn
            // toward the enemy's side.
            setTurnRightRadians(HALF_PI * (bearing/normalbearing));
            setMaxVelocity(4); 
            waitTurns = 5;
        } 
    }

    private void setRobotTurn(double distance, double bearing, double enemyEnergy){
        
       
        // Ramming begins once own energy exceeds the enemy's by more than 30, and stops on any
        // scan where it doesn't.
        if((enemyEnergy + 30) < getEnergy()){
            setTurnRightRadians(bearing); 
            ram = true;
            return;
        }else{
            ram = false;
        }

        // Within 200 px the added quarter turn keeps the enemy at the side; farther out the robot
        // faces it.
        if(waitTurns == 0){
            if(distance < 200){
                setTurnRightRadians(HALF_PI+bearing);
            }else{
                setTurnRightRadians(bearing);
            }
        }

    }

    /**
     * Returns velocity unchanged above 4; otherwise adds correction and caps the result at 4, so
     * (3, 2) gives 4.
     */
    private double velocityCorrection(double velocity, double correction){
        if(velocity > 4){
            return velocity;
        }else{
            velocity += correction;
            if(velocity > 4){
                velocity = 4;
            }
            return velocity;
        }
    }

    public void onHitRobot(HitRobotEvent e){

    }

}
