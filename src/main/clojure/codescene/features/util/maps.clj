(ns codescene.features.util.maps)
