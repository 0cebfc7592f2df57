package app.zone

/**
 * The zone store the zone players are given; implemented by layout.repository.ZoneRepository.
 */
interface ZoneInfo
