;; Stand-in for the taoensso.timbre library: only the members that h2-db-upgrade calls.
(ns taoensso.timbre)

(defn info [& args]
  (println (apply str (interpose " " args))))

(defn infof [fmt & args]
  (println (apply format fmt args)))
