{"adblock":2,"pornblock":1,"casinoblock":3,"riskblock":1}
