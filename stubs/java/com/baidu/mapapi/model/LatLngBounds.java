package com.baidu.mapapi.model;

/**
 * Stand-in for the Baidu map SDK's LatLngBounds (the SDK can't be had here): the smallest box
 * holding the points given to its Builder; both corners are null when none was given.
 */
public final class LatLngBounds {
	public final LatLng northeast;
	public final LatLng southwest;

	LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	@Override
	public String toString() {
		return "[" + southwest + " - " + northeast + "]";
	}

	public static final class Builder {
		private double north = Double.NaN;
		private double south;
		private double east;
		private double west;

		public Builder include(LatLng point) {
			if (Double.isNaN(north)) {
				north = south = point.latitude;
				east = west = point.longitude;
			} else {
				north = Math.max(north, point.latitude);
				south = Math.min(south, point.latitude);
				east = Math.max(east, point.longitude);
				west = Math.min(west, point.longitude);
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(north)) {
				return new LatLngBounds(null, null);
			}
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
