/**
 * The Vehicle class handles state about a vehicle.
 * as well as the physics behind it.
 *
 */
class Vehicle {
  /**
   * Gear band limits as percentages of topSpeed; gear n spans entries n-1 to n.
   */
  static final int[] gearThresholds = { 0, 16, 30, 55, 75, 90, 100 };

  RaceCanvas race;

  int index;
  int worldX;
  int throttle;
  int brake;
  int acceleration;
  int speed;
  int topSpeed;
  int drag;
  int brakeForce;
  int rpm;
  int maxRpm = 6500;
  int heading;
  int worldY;
  int steering;
  int steeringTarget;

  boolean[] collided;
  boolean finished;
  boolean offRoad;

  int[] trackState;
  int color;
  boolean hidden;
  int ghostFromX;
  int ghostFromY;

  /**
   * Ids other than 0 to 2 leave topSpeed and acceleration at zero.
   */
  Vehicle(RaceCanvas c, int index, int vehicleId) {
    this.race = c;
    this.index = index;
    switch (vehicleId) {
      case 0:
        this.topSpeed = 200;
        this.acceleration = 4;
        break;
      case 1:
        this.topSpeed = 217;
        this.acceleration = 5;
        break;
      case 2:
        this.topSpeed = 220;
        this.acceleration = 6;
        break;
    }
    this.drag = 250;
    this.brakeForce = 3000;
    this.worldX = 0;
    this.collided = new boolean[c.cars.length];
    this.trackState = new int[8];
  }

  long getOpponentKeys() {
    long flags = 0;

    // KEY_BOTTOM makes update raise brake. KEY_RIGHT raises steering and KEY_LEFT lowers it.
    int correction = -this.worldX * 5 - this.heading;
    int magnitude = Math.abs(correction);

    if (magnitude > 0x1000 && magnitude < 0x1000 + this.speed / 6) {
      flags = RaceCanvas.KEY_BOTTOM;
    }

    int limit = GameMidlet.scaleValue(4 << 20);
    if (correction > 2048 && correction * this.speed > limit) {
      flags |= RaceCanvas.KEY_RIGHT;
    } else if (correction < -2048 && correction * this.speed < -limit) {
      flags |= RaceCanvas.KEY_LEFT;
    }

    return flags;
  }

  void update(int dt, long keys) {
    int startWorldY = this.worldY;
    this.offRoad = Math.abs(this.worldX) >= 750;

    // A finished car, or any car during the finish delay, gets only KEY_BOTTOM. It stops steering
    // and its speed decays.
    if (this.finished || this.race.finishDelay > 0) {
      keys = RaceCanvas.KEY_BOTTOM;
    }

    if ((keys & RaceCanvas.KEY_BOTTOM) != 0) {
      // Ramps at 200 per 256 time units. A dt of 64 moves brake or throttle by 50, held within 0
      // to 255.
      this.brake = Math.min(255, this.brake + (200 * dt >> 8));
      this.throttle = 0;
    } else {
      this.brake = Math.max(0, this.brake - (200 * dt >> 8));
      this.throttle = Math.min(255, this.throttle + (200 * dt >> 8));
    }

    if ((keys & RaceCanvas.KEY_LEFT) != 0) {
      this.steering = Math.max(-128 + (this.speed >> 10), this.steering - (100 * dt >> 8));
      this.steeringTarget = this.steering;
    } else if ((keys & RaceCanvas.KEY_RIGHT) != 0) {
      this.steering = Math.min(127 - (this.speed >> 10), this.steering + (100 * dt >> 8));
      this.steeringTarget = this.steering;
    } else {
      this.steering = -this.heading / 150;
    }

    if (this.offRoad || this.throttle == 0 || this.race.warningOn) {
      // While off the road, speed never drops below 2560.
      this.speed = Math.max(this.offRoad ? 256 * 10 : 0, this.speed - (this.drag * dt >> 8));
    } else {
      // Growth shrinks as speed >> 8 nears topSpeed.
      this.speed += ((this.topSpeed - (this.speed >> 8)) * this.throttle * this.acceleration * dt >> 16);
    }

    this.rpm = 0;
    int kmh = this.speed >> 8;
    for (int gear = 1; gear <= 6; gear++) {
      if (kmh < gearThresholds[gear] * this.topSpeed / 100) {
        // Each lower gear adds 1000, and the position within the current band adds up to 3000.
        // With topSpeed 200 and kmh 45, gear 2 spans 32 to 60, giving 1000 + 13 * 3000 / 28 =
        // 2392. At or above the top threshold the value stays 0.
        this.rpm = 1000 * (gear - 1) + (kmh - gearThresholds[gear - 1] * this.topSpeed / 100) * 3000 / ((gearThresholds[gear] - gearThresholds[gear - 1]) * this.topSpeed / 100);
        break;
      }
    }

    int resistance;
    if (this.offRoad) {
      resistance = Math.max(128, this.brake);
    } else {
      resistance = this.brake;
    }
    if (resistance > 0) {
      this.speed = Math.max(this.offRoad ? 256 * 10 : 0, this.speed - (this.brakeForce * resistance * dt >> 16));
    }

    int angle = this.heading >> 8;
    int step = this.speed * dt >> 14;
    int dy = this.race.sineTable[angle + 64 & 255] * step >> 7;
    this.worldY += dy;

    // Clamped to ±750, the same magnitude at which the next update reports the car off the road.
    this.worldX = Math.max(-750, Math.min(750, this.worldX + (this.race.sineTable[angle & 255] * step >> 6)));
    this.heading = Math.max(-12288, Math.min(12288, this.heading + (this.steering << 4) - (this.race.trackSegments[this.trackState[1]][4] * this.speed * dt >> 20)));

    if (this.race.gameMode != 1) {
      for (int i = 0; i < this.race.cars.length; i++) {
        Vehicle other = this.race.cars[i];
        if (other != this && !this.collided[i] && !other.collided[this.index]) {

          long ddx = other.worldX - this.worldX;
          long ddy = other.worldY - this.worldY;

          // A car ahead by under 200 units, less than 200 units to either side, triggers one
          // collision. The speeds swap and this car is put 266 units behind the other. The
          // pair's collided flags block repeat collisions between them until reset.
          if (ddy < 200 && ddy > 0 && Math.abs(ddx) < 200) {
            int tempspeed = this.speed;
            this.speed = other.speed;
            other.speed = tempspeed;
            if (this.worldY < other.worldY) {
              this.worldY = other.worldY-266;
            } else {
              other.worldY = this.worldY-266;
            }
            this.collided[i] = true;
            other.collided[this.index] = true;

            break; // only one collision per update
          }
        }
      }
    }

    // The distance passed on includes any collision repositioning.
    this.race.advanceCar(this.trackState, this.worldY - startWorldY);
  }

}
